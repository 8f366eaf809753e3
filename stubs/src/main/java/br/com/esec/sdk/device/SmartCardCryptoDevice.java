// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.SmartCardCryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.ProviderException;

import br.com.esec.pkcs.pkcs11.sc.OpencardProperties;

/**
 * The token at a slot index of the card's PKCS#11 library (see {@link OpencardProperties}),
 * through SunPKCS11.
 */
public class SmartCardCryptoDevice extends PKCS11CryptoDevice {

	private SmartCardCryptoDevice(int index) {
		super(provider(OpencardProperties.getInstance().getPkcs11Library(), index));
	}

	/** The card at the slot index; throws an unchecked ProviderException when the slot has no usable token. */
	public static SmartCardCryptoDevice getInstance(int index) {
		SmartCardCryptoDevice device = new SmartCardCryptoDevice(index);
		if (device.getToken() == null) {
			throw new ProviderException("No token at slot index " + index);
		}
		return device;
	}
}
