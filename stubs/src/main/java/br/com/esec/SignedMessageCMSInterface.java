// Stand-in for the e-Sec SDK interface br.com.esec.SignedMessageCMSInterface (the SDK itself can't be had).
package br.com.esec;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.List;

import br.com.esec.asn1.ByteSource;
import br.com.esec.asn1.DecodingException;
import br.com.esec.pkix.x509.CertificateSet;

/** A PKCS#7 or CMS SignedData message. */
public interface SignedMessageCMSInterface {

	/** The signers, parsed ones first: the live list (changes to it change the message). */
	@SuppressWarnings("rawtypes")
	List getSignerInformation();

	SignerInformationInterface getSignerInformation(int index);

	void addSignerInformation(SignerInformationInterface signer);

	/** The certificates, or null when the message has none. */
	CertificateSet getCertificates();

	void setCertificateSet(CertificateSet certificates);

	/** True when the encoding leaves the content out. */
	boolean isDetachedSignature();

	void setDetachedSignature(boolean detached);

	/** The external content (for digests, verification and re-attaching); null clears it. */
	void setDetachedContent(ByteSource content) throws DecodingException;

	/** DER ContentInfo(SignedData); signs the signers that have a key and no signature yet. */
	ByteSource getEncodedByteSource() throws GeneralSecurityException;

	ByteSource getEncodedByteSource(ProviderConfigurationInterface conf) throws GeneralSecurityException;

	/** The SignedData (a cms2004.asn1.SignedData); with {@code sign} false no signer is signed. */
	Object getASN1Content(ProviderConfigurationInterface conf, boolean sign) throws GeneralSecurityException;

	/** The encapsulated content as a raw message. */
	Object getSubMessage();

	/** Verifies the signer over this message's content; throws when it is not valid. */
	void verifySignature(SignerInformationInterface signer, PublicKey key) throws GeneralSecurityException;

	/** Verifies the signer over the given content (this message's when null); throws when it is not valid. */
	void verifySignature(SignerInformationInterface signer, PublicKey key, ProviderConfigurationInterface conf, ByteSource content)
			throws GeneralSecurityException;
}
