// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7SignedMessage (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import java.security.PublicKey;
import java.util.List;

import org.bouncycastle.asn1.cms.ContentInfo;

import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkix.cms2004.asn1.SignedData;
import br.com.esec.pkix.x509.CertificateSet;

/** PKCS#7 SignedData (any version can be read); new signers are pkcs7.SignerInformation. */
public class PKCS7SignedMessage extends PKCS7Message implements SignedMessageCMSInterface {

	private final SignedDataEngine engine;

	/** A new SignedData over the raw content, with no signers. */
	public PKCS7SignedMessage(PKCS7RawMessage content) {
		engine = new SignedDataEngine(content.getByteSource(), PKCS7Message::failure);
	}

	PKCS7SignedMessage(ContentInfo info) throws PKCS7MessageException {
		try {
			engine = SignedDataEngine.parse(info, SignerInformation::new, PKCS7Message::failure);
		} catch (PKCS7MessageException e) {
			throw e;
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}

	/** The SignedData version. */
	public int getVersion() {
		return engine.getVersion();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getSignerInformation() {
		return engine.getSignerInformation();
	}

	@Override
	public SignerInformationInterface getSignerInformation(int index) {
		return engine.getSignerInformation(index);
	}

	@Override
	public void addSignerInformation(SignerInformationInterface signer) {
		engine.addSignerInformation(signer);
	}

	@Override
	public CertificateSet getCertificates() {
		return engine.getCertificates();
	}

	@Override
	public void setCertificateSet(CertificateSet certificates) {
		engine.setCertificateSet(certificates);
	}

	@Override
	public boolean isDetachedSignature() {
		return engine.isDetachedSignature();
	}

	@Override
	public void setDetachedSignature(boolean detached) {
		engine.setDetachedSignature(detached);
	}

	@Override
	public void setDetachedContent(ByteSource content) {
		engine.setDetachedContent(content);
	}

	@Override
	public ByteSource getEncodedByteSource() throws PKCS7MessageException {
		return getEncodedByteSource(null);
	}

	@Override
	public ByteSource getEncodedByteSource(ProviderConfigurationInterface conf) throws PKCS7MessageException {
		try {
			return engine.encode(conf);
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}

	@Override
	public SignedData getASN1Content(ProviderConfigurationInterface conf, boolean sign) throws PKCS7MessageException {
		try {
			return new SignedData(engine.build(conf, sign));
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}

	/** The encapsulated (or detached) content. */
	@Override
	public PKCS7RawMessage getSubMessage() {
		return new PKCS7RawMessage(engine.getContent());
	}

	@Override
	public void verifySignature(SignerInformationInterface signer, PublicKey key) throws PKCS7MessageException {
		verifySignature(signer, key, null, null);
	}

	@Override
	public void verifySignature(SignerInformationInterface signer, PublicKey key, ProviderConfigurationInterface conf, ByteSource content)
			throws PKCS7MessageException {
		try {
			engine.verify(signer, key, content);
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}
}
