// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.RecipientInformation (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;

import br.com.esec.pkix.x509.X509Principal;

/** A key-transport recipient of an enveloped message, identified by issuer and serial number. */
public class RecipientInformation {

	private final X509Principal issuer;
	private final BigInteger serialNumber;
	private X509Certificate certificate;
	private byte[] encryptedKey;

	/** A recipient whose public key will wrap the content key. */
	public RecipientInformation(X509Certificate certificate) {
		this.certificate = certificate;
		this.issuer = new X509Principal(certificate.getIssuerX500Principal().getEncoded());
		this.serialNumber = certificate.getSerialNumber();
	}

	/** A recipient read from a KeyTransRecipientInfo. */
	RecipientInformation(KeyTransRecipientInfo info) throws java.io.IOException {
		IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId());
		this.issuer = new X509Principal(isn.getName().getEncoded("DER"));
		this.serialNumber = isn.getSerialNumber().getValue();
		this.encryptedKey = info.getEncryptedKey().getOctets();
	}

	/** The key algorithm of the recipient, e.g. "RSA"; keys are wrapped with RSA PKCS#1 v1.5 whatever it says. */
	public void setEncryptionAlgorithm(String algorithm) {
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/** The issuer of the recipient's certificate, an X509Principal. */
	public Principal getIssuer() {
		return issuer;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	byte[] getEncryptedKey() {
		return encryptedKey;
	}
}
