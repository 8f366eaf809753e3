// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.PKCS12CryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A JDK PKCS12 key store read from a file; its keys are used through J128.
 */
public class PKCS12CryptoDevice extends CryptoDevice {

	private final KeyStore keyStore;
	private final char[] password;

	PKCS12CryptoDevice(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	/** Opens the PKCS#12 file; any failure (also a wrong password) is a CryptoDeviceException. */
	public static PKCS12CryptoDevice getInstance(String path, char[] password) throws CryptoDeviceException {
		return new PKCS12CryptoDevice(load("PKCS12", path, password), password);
	}

	/** Loads a key store file of the given type. */
	static KeyStore load(String type, String path, char[] password) throws CryptoDeviceException {
		try (InputStream in = new FileInputStream(path)) {
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(in, password);
			return ks;
		} catch (IOException | GeneralSecurityException e) {
			throw new CryptoDeviceException("Cannot open the " + type + " file " + path + ": " + e.getMessage(), e);
		}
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
