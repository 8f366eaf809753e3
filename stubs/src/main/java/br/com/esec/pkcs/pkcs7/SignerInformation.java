// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.SignerInformation (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import br.com.esec.pkix.cms2004.asn1.SignerInfo;
import br.com.esec.pkix.x509.X509CertificateImpl;

/** A PKCS#7 v1.5 signer: RSA signatures are written with the rsaEncryption key algorithm. */
public class SignerInformation extends BaseSignerInformation {

	/** A new signer for the certificate's key. */
	public SignerInformation(X509CertificateImpl certificate) {
		super(certificate);
	}

	/** A signer read from a SignerInfo (e.g. a counter-signature). */
	public SignerInformation(SignerInfo info) throws PKCS7MessageException {
		super(info.toASN1());
	}

	/** A signer read from a BouncyCastle SignerInfo. */
	public SignerInformation(org.bouncycastle.asn1.cms.SignerInfo info) throws PKCS7MessageException {
		super(info);
	}

	@Override
	protected AlgorithmIdentifier signatureAlgorithmIdentifier(String signatureAlgorithm) {
		return signatureAlgorithm.toUpperCase().endsWith("WITHRSA") ? rsaEncryption() : findSignatureAlgorithm(signatureAlgorithm);
	}
}
