// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.HSMCryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

/**
 * The token of a PKCS#11 library at a slot index, through SunPKCS11.
 */
public class HSMCryptoDevice extends PKCS11CryptoDevice {

	private HSMCryptoDevice(String library, int slotIndex) {
		super(provider(library, slotIndex));
	}

	/**
	 * The HSM's token.
	 *
	 * @param slot the position in the library's slot list (PKCS#11 slot IDs can exceed an int), negative for the first
	 * @param libraryPath the PKCS#11 library
	 */
	public static HSMCryptoDevice getInstance(int slot, String libraryPath) {
		return new HSMCryptoDevice(libraryPath, slot);
	}
}
