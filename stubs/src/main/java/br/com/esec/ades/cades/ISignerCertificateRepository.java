// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.ISignerCertificateRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the e-Sec SDK's ISignerCertificateRepository (the SDK itself can't be had): keeps the
 * certificates that CAdES references (AD-RV/AD-RC) point to.
 */
public interface ISignerCertificateRepository {

	/** Stores a certificate (no duplicates). */
	void addCertificate(X509Certificate certificate);

	/** Every stored certificate. */
	List<X509Certificate> getCertificates();
}
