// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.MSCAPICryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The Windows certificate store device: Windows' store has no Linux counterpart, so this reads a
 * PKCS#12 file named by the system property {@value #FILE_PROPERTY}, with the password in
 * {@value #PASSWORD_PROPERTY} (default empty); its keys are used through J128.
 */
public class MSCAPICryptoDevice extends CryptoDevice {

	/** The system property naming the PKCS#12 file that stands in for the Windows store. */
	public static final String FILE_PROPERTY = "certisigner.mscapi.pkcs12";

	/** The system property holding that file's password. */
	public static final String PASSWORD_PROPERTY = "certisigner.mscapi.password";

	private final KeyStore keyStore;
	private final char[] password;

	private MSCAPICryptoDevice(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	/** Opens the PKCS#12 file named by {@value #FILE_PROPERTY}. */
	public static MSCAPICryptoDevice getInstance() throws CryptoDeviceException {
		String path = System.getProperty(FILE_PROPERTY);
		if (path == null) {
			throw new CryptoDeviceException("No Windows certificate store here; set " + FILE_PROPERTY + " to a PKCS#12 file");
		}
		char[] password = System.getProperty(PASSWORD_PROPERTY, "").toCharArray();
		return new MSCAPICryptoDevice(PKCS12CryptoDevice.load("PKCS12", path, password), password);
	}

	@Override
	public String getProvider() {
		return "J128";
	}

	@Override
	public CertificateAndKey[] getUserCertificates() throws GeneralSecurityException {
		return listKeys(keyStore, password);
	}
}
