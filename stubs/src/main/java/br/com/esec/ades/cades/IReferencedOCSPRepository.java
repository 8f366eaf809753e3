// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.IReferencedOCSPRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.util.List;

/**
 * Stand-in for the e-Sec SDK's IReferencedOCSPRepository (the SDK itself can't be had): keeps the OCSP
 * responses (DER BasicOCSPResponse) that CAdES complete-revocation-references point to.
 */
public interface IReferencedOCSPRepository {

	/** Stores a DER BasicOCSPResponse (no duplicates). */
	void addOCSPResponse(byte[] basicOcspResponse);

	/** Every stored response. */
	List<byte[]> getOCSPResponses();
}
