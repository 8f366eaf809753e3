// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms.CMSSignerInformation (the SDK itself can't be had).
package br.com.esec.pkix.cms;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import br.com.esec.pkcs.pkcs7.BaseSignerInformation;
import br.com.esec.pkcs.pkcs7.IssuerAndSerialNumberIdentifier;
import br.com.esec.pkcs.pkcs7.PKCS7MessageException;
import br.com.esec.pkix.x509.AttributeList;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;

/** An RFC 5652 signer: the signature algorithm is written with its full OID (e.g. sha256WithRSAEncryption). */
public class CMSSignerInformation extends BaseSignerInformation {

	/** A new signer for the certificate's key. */
	public CMSSignerInformation(X509CertificateImpl certificate) {
		super(certificate);
	}

	/** A new signer with the given identifier; its attribute lists start empty. */
	public CMSSignerInformation(IssuerAndSerialNumberIdentifier id) {
		super((X509Principal) id.getIssuer(), id.getSerialNumber());
	}

	/** A signer read from a BouncyCastle SignerInfo. */
	public CMSSignerInformation(org.bouncycastle.asn1.cms.SignerInfo info) throws PKCS7MessageException {
		super(info);
	}

	@Override
	protected AlgorithmIdentifier signatureAlgorithmIdentifier(String signatureAlgorithm) {
		return findSignatureAlgorithm(signatureAlgorithm);
	}

	/** The signature value, null until signed. */
	public byte[] getSignatureValue() {
		return getEncryptedDigest();
	}

	/** Sets a signature made outside; the signer is then never signed again. */
	public void setSignatureValue(byte[] value) {
		setEncryptedDigest(value);
	}

	/** Signature algorithm name, e.g. "SHA256withRSA" (case-insensitive). */
	public void setSignatureAlgorithm(String algorithm) {
		setEncryptionAlgorithm(algorithm);
	}

	public String getSignatureAlgorithm() {
		return getEncryptionAlgorithm();
	}

	/** Same list as {@link #getAuthenticatedAttributes()}. */
	public AttributeList getSignedAttributes() {
		return getAuthenticatedAttributes();
	}

	/** Same list as {@link #getUnauthenticatedAttributes()}. */
	public AttributeList getUnsignedAttributes() {
		return getUnauthenticatedAttributes();
	}

	/** An IssuerAndSerialNumberIdentifier, or the BouncyCastle SignerIdentifier of a key-identifier signer. */
	public Object getSignerIdentifier() {
		if (getIssuer() != null) {
			return new IssuerAndSerialNumberIdentifier((X509Principal) getIssuer(), getSerialNumber());
		}
		return getSID();
	}
}
