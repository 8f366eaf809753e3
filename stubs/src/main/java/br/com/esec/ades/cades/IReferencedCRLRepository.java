// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.IReferencedCRLRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.security.cert.X509CRL;
import java.util.List;

/**
 * Stand-in for the e-Sec SDK's IReferencedCRLRepository (the SDK itself can't be had): keeps the CRLs
 * that CAdES complete-revocation-references point to.
 */
public interface IReferencedCRLRepository {

	/** Stores a CRL (no duplicates). */
	void addCRL(X509CRL crl);

	/** Every stored CRL. */
	List<X509CRL> getCRLs();
}
