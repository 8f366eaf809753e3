// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.DirectoryReferencedOCSPRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.io.File;

/**
 * Stand-in for the e-Sec SDK's DirectoryReferencedOCSPRepository (the SDK itself can't be had): the
 * referenced-OCSP repository in a directory. Revocation here is checked with CRLs only, so no OCSP
 * response is ever kept.
 */
public class DirectoryReferencedOCSPRepository implements IReferencedOCSPRepository {

	public DirectoryReferencedOCSPRepository(File dir) {
	}
}
