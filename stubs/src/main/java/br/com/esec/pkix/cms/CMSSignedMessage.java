// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms.CMSSignedMessage (the SDK itself can't be had).
package br.com.esec.pkix.cms;

import java.security.PublicKey;
import java.util.List;

import org.bouncycastle.asn1.cms.ContentInfo;

import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkix.cms2004.asn1.SignedData;
import br.com.esec.pkcs.pkcs7.SignedDataEngine;
import br.com.esec.pkix.x509.CertificateSet;

/** RFC 5652 SignedData; new signers are CMSSignerInformation (not a PKCS7SignedMessage). */
public class CMSSignedMessage extends CMSMessage implements SignedMessageCMSInterface {

	private final SignedDataEngine engine;

	/** A new SignedData over the raw content, with no signers. */
	public CMSSignedMessage(CMSRawMessage content) {
		engine = new SignedDataEngine(content.getByteSource(), CMSMessage::failure);
	}

	CMSSignedMessage(ContentInfo info) throws CMSMessageException {
		try {
			engine = SignedDataEngine.parse(info, CMSSignerInformation::new, CMSMessage::failure);
		} catch (CMSMessageException e) {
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
	public ByteSource getEncodedByteSource() throws CMSMessageException {
		return getEncodedByteSource(null);
	}

	@Override
	public ByteSource getEncodedByteSource(ProviderConfigurationInterface conf) throws CMSMessageException {
		try {
			return engine.encode(conf);
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}

	@Override
	public SignedData getASN1Content(ProviderConfigurationInterface conf, boolean sign) throws CMSMessageException {
		try {
			return new SignedData(engine.build(conf, sign));
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}

	/** The encapsulated (or detached) content. */
	@Override
	public CMSRawMessage getSubMessage() {
		return new CMSRawMessage(engine.getContent());
	}

	@Override
	public void verifySignature(SignerInformationInterface signer, PublicKey key) throws CMSMessageException {
		verifySignature(signer, key, null, null);
	}

	@Override
	public void verifySignature(SignerInformationInterface signer, PublicKey key, ProviderConfigurationInterface conf, ByteSource content)
			throws CMSMessageException {
		try {
			engine.verify(signer, key, content);
		} catch (java.security.GeneralSecurityException e) {
			throw failure(e.getMessage(), e);
		}
	}
}
