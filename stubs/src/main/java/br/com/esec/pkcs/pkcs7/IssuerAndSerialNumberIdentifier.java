// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.IssuerAndSerialNumberIdentifier (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.Principal;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;

/** A signer identified by its certificate's issuer and serial number. */
public class IssuerAndSerialNumberIdentifier {

	private final X509Principal issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumberIdentifier(X509CertificateImpl certificate) {
		this(certificate.getIssuer(), certificate.getSerialNumber());
	}

	public IssuerAndSerialNumberIdentifier(X509Principal issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/** The issuer, an X509Principal. */
	public Principal getIssuer() {
		return issuer;
	}
}
