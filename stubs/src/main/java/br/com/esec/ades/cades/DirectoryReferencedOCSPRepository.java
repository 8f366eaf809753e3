// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.DirectoryReferencedOCSPRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the e-Sec SDK's DirectoryReferencedOCSPRepository (the SDK itself can't be had): the
 * referenced-OCSP repository as DER files in a directory.
 */
public class DirectoryReferencedOCSPRepository implements IReferencedOCSPRepository {

	private final DirectoryStore store;

	public DirectoryReferencedOCSPRepository(File dir) {
		this.store = new DirectoryStore(dir);
	}

	@Override
	public void addOCSPResponse(byte[] basicOcspResponse) {
		store.put(basicOcspResponse);
	}

	@Override
	public List<byte[]> getOCSPResponses() {
		return store.all();
	}
}
