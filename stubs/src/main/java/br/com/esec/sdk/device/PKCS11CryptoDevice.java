// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.PKCS11CryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;

/**
 * A token reached through the JDK's SunPKCS11 provider. One provider is made and registered in
 * {@link Security} per library and slot index, so that its name can be looked up; the last PIN
 * that logged in is kept per provider, so a device can list its keys again after
 * {@link #finalizeKeyStore()}.
 */
public abstract class PKCS11CryptoDevice extends CryptoDevice {

	private static final Logger logger = LoggerFactory.getLogger(PKCS11CryptoDevice.class);

	/** The last PIN that logged in, per provider name. */
	private static final Map<String, char[]> PINS = new HashMap<>();

	private final Provider provider;

	protected PKCS11CryptoDevice(Provider provider) {
		this.provider = provider;
	}

	/**
	 * The registered SunPKCS11 provider of the library's token at the slot index (the position in
	 * the library's slot list; negative means the first). An absent slot throws the unchecked
	 * {@link java.security.ProviderException} of SunPKCS11.
	 */
	protected static synchronized Provider provider(String library, int slotIndex) {
		String name = "esec" + (slotIndex < 0 ? "" : "-" + slotIndex) + "-" + Integer.toHexString(library.hashCode());
		Provider p = Security.getProvider("SunPKCS11-" + name);
		if (p == null) {
			String config = "--name=" + name + "\nlibrary=" + library + (slotIndex < 0 ? "" : "\nslotListIndex=" + slotIndex);
			p = Security.getProvider("SunPKCS11").configure(config);
			Security.addProvider(p);
			logger.debug("Registered {} for {}", p.getName(), library);
		}
		return p;
	}

	@Override
	public String getProvider() {
		return provider.getName();
	}

	/** The token's provider name while its key store is available, else null. */
	public Object getToken() {
		return provider.getService("KeyStore", "PKCS11") == null ? null : provider.getName();
	}

	/** Logs in with the PIN (after logging out any earlier session, so the PIN is always checked). */
	public void login(char[] pin) throws CryptokiException {
		synchronized (PKCS11CryptoDevice.class) {
			PINS.remove(provider.getName());
			logout();
			try {
				KeyStore.getInstance("PKCS11", provider).load(null, pin);
			} catch (Exception e) {
				throw CryptokiException.from("Login failed on " + provider.getName(), e);
			}
			if (pin != null) {
				PINS.put(provider.getName(), pin.clone());
			}
		}
	}

	/** Logs out; the device stays usable and logs in again with the last good PIN when listing. */
	public void finalizeKeyStore() throws CryptokiException {
		try {
			logout();
		} catch (Exception e) {
			throw CryptokiException.from("Logout failed on " + provider.getName(), e);
		}
	}

	private void logout() {
		try {
			((AuthProvider) provider).logout();
		} catch (LoginException e) {
			logger.debug("Logout of {}: {}", provider.getName(), e.getMessage());
		}
	}

	/** Lists the token's keys, logging in again with the last good PIN; fails when none logged in. */
	@Override
	public CertificateAndKey[] getUserCertificates() throws GeneralSecurityException {
		char[] pin;
		synchronized (PKCS11CryptoDevice.class) {
			pin = PINS.get(provider.getName());
		}
		if (pin == null) {
			throw new CryptoDeviceException("Not logged in to " + provider.getName());
		}
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		try {
			ks.load(null, pin);
		} catch (IOException e) {
			throw new CryptoDeviceException("Cannot open the key store of " + provider.getName(), e);
		}
		return listKeys(ks, null);
	}
}
