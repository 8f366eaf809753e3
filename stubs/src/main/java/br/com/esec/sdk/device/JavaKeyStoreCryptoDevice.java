// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.JavaKeyStoreCryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A loaded JDK key store whose keys are used through J128.
 */
public class JavaKeyStoreCryptoDevice extends CryptoDevice {

	private final KeyStore keyStore;
	private final char[] password;

	private JavaKeyStoreCryptoDevice(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	/** Wraps a loaded key store; keys are read with the given password. */
	public static JavaKeyStoreCryptoDevice getInstance(KeyStore keyStore, char[] password) {
		return new JavaKeyStoreCryptoDevice(keyStore, password);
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
