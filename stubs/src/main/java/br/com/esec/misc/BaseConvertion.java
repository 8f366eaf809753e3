// Stand-in for the e-Sec SDK class br.com.esec.misc.BaseConvertion (the SDK itself can't be had).
package br.com.esec.misc;

import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;

/**
 * The base conversions.
 */
public final class BaseConvertion {

	private BaseConvertion() {
	}

	/** Upper-case hex, two digits a byte, no separators. */
	public static String toHex(byte[] b) {
		return Hex.toHexString(b).toUpperCase(Locale.ROOT);
	}
}
