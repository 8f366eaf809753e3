// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.CertificateStatus: the verification result of
// one certificate of a path.
package br.com.esec.sdk.certificate;

import java.util.ArrayList;
import java.util.List;

import br.com.esec.pkix.ocsp.OCSPResponse;
import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.exceptions.CertificateVerifierException;

/** A certificate, its status (0 = OK, 1 = failed), its failures and the revocation data used. */
public class CertificateStatus {

	/** Status of a certificate that passed. */
	public static final int OK = 0;
	/** Status of a certificate that failed. */
	public static final int FAILED = 1;

	private X509CertificateImpl certificate;
	private final List<CertificateVerifierException> exceptions = new ArrayList<>();
	private final List<X509CRLImpl> crls = new ArrayList<>();
	private OCSPResponse ocspInfo;

	/** Creates an empty status. */
	public CertificateStatus() {
	}

	/** Creates the status of a certificate. */
	public CertificateStatus(X509CertificateImpl certificate) {
		this.certificate = certificate;
	}

	/** Sets the certificate and clears the previous results. */
	public void setCertificate(X509CertificateImpl certificate) {
		this.certificate = certificate;
		exceptions.clear();
		crls.clear();
		ocspInfo = null;
	}

	/** The certificate. */
	public X509CertificateImpl getCertificate() {
		return certificate;
	}

	/** 0 when no failure was recorded, 1 otherwise. */
	public int getStatus() {
		return exceptions.isEmpty() ? OK : FAILED;
	}

	/** Whether the certificate is self-signed. */
	public boolean isSelfSigned() {
		return certificate != null && certificate.isSelfSign();
	}

	/** Records a failure. */
	public void addException(CertificateVerifierException e) {
		exceptions.add(e);
	}

	/** The recorded failures; empty when the certificate passed. */
	public CertificateVerifierException[] getExceptionList() {
		return exceptions.toArray(new CertificateVerifierException[0]);
	}

	/** Records a CRL used for the revocation check. */
	public void addCRL(X509CRLImpl crl) {
		crls.add(crl);
	}

	/** Whether CRLs were used. */
	public boolean hasCRLInfo() {
		return !crls.isEmpty();
	}

	/** The CRLs used for the revocation check. */
	public X509CRLImpl[] getCrlInfo() {
		return crls.toArray(new X509CRLImpl[0]);
	}

	/** Whether an OCSP response was used. */
	public boolean hasOCSPInfo() {
		return ocspInfo != null;
	}

	/** The OCSP response used, or null. */
	public OCSPResponse getOcspInfo() {
		return ocspInfo;
	}
}
