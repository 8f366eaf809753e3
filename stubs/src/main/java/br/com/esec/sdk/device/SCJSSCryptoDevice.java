// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.SCJSSCryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.ProviderException;

import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;
import br.com.esec.pkcs.pkcs11.sc.OpencardProperties;

/**
 * The JSS smart-card device: instead of Mozilla JSS, the first usable token of the card's PKCS#11
 * library (see {@link OpencardProperties}), through SunPKCS11.
 */
public class SCJSSCryptoDevice extends PKCS11CryptoDevice {

	/** How many slot indexes are tried. */
	private static final int MAX_SLOTS = 31;

	private SCJSSCryptoDevice(int index) {
		super(provider(OpencardProperties.getInstance().getPkcs11Library(), index));
	}

	/** The first slot index whose token can be opened. */
	public static SCJSSCryptoDevice getInstance() throws CryptoDeviceException {
		ProviderException last = null;
		for (int i = 0; i < MAX_SLOTS; i++) {
			try {
				SCJSSCryptoDevice device = new SCJSSCryptoDevice(i);
				if (device.getToken() != null) {
					return device;
				}
			} catch (ProviderException e) {
				last = e;
			}
		}
		throw new CryptoDeviceException("No token in " + OpencardProperties.getInstance().getPkcs11Library(), last);
	}

	/**
	 * Logs in with the PIN; a failure is a CryptoDeviceException whose message names the PKCS#11
	 * code. The flag is accepted for the callers' sake: every login here starts a new session.
	 */
	public void login(char[] pin, boolean force) throws CryptoDeviceException {
		try {
			login(pin);
		} catch (CryptokiException e) {
			throw new CryptoDeviceException(e.getMessage(), e);
		}
	}
}
