// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.MSCAPICertificateManager. The Windows certificate
// store can't be had here: this reads a folder laid out like DirectoryCertificateManager's (ROOT_CA,
// INTERMEDIATE_CA, OTHER_PEOPLE sub-folders), named by the system property "esec.mscapi.dir".
package br.com.esec.sdk.manager;

import java.security.NoSuchProviderException;

/** The "Windows store" as a folder named by the system property {@value #STORE_DIR_PROPERTY}. */
public class MSCAPICertificateManager extends DirectoryCertificateManager {

	/** System property naming the folder that stands in for the Windows certificate store. */
	public static final String STORE_DIR_PROPERTY = "esec.mscapi.dir";

	/** Creates the manager; without the system property the store is unavailable. */
	public MSCAPICertificateManager() throws NoSuchProviderException {
		super(storeDir());
	}

	private static String storeDir() throws NoSuchProviderException {
		String dir = System.getProperty(STORE_DIR_PROPERTY);
		if (dir == null || dir.isEmpty()) {
			throw new NoSuchProviderException("SunMSCAPI: Windows certificate store not available (set -D"
					+ STORE_DIR_PROPERTY + "=<folder>)");
		}
		return dir;
	}
}
