// Stand-in for the e-Sec SDK interface br.com.esec.sdk.crl.CRLManagerInterface.
package br.com.esec.sdk.crl;

import java.util.Date;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;

/** Source of CRLs for certificate verification. */
public interface CRLManagerInterface {

	/**
	 * The CRL that covers cert, issued and signed by issuer, for a check at the given date; null when the certificate
	 * names no CRL distribution point and no CRL of the issuer is stored (nothing to check against).
	 *
	 * @throws CRLRepositoryException when the certificate's CRL can't be had
	 */
	X509CRLImpl getCRL(X509CertificateImpl cert, X509CertificateImpl issuer, Date date) throws CRLRepositoryException;
}
