// Stand-in for the e-Sec SDK class br.com.esec.misc.Base64 (the SDK itself can't be had).
package br.com.esec.misc;

/**
 * The Base64 codec.
 */
public final class Base64 {

	private Base64() {
	}

	/** Base64 on one line, without line breaks. */
	public static byte[] base64Encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}
}
