// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs11.jcryptoki.ReturnValue (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs11.jcryptoki;

/**
 * A CK_RV code and its name.
 */
public final class ReturnValue {

	private final long value;
	private final String name;

	public ReturnValue(long value, String name) {
		this.value = value;
		this.name = name;
	}

	/** The numeric CK_RV, e.g. 0xA0 for CKR_PIN_INCORRECT. */
	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + " (0x" + Long.toHexString(value) + ")";
	}
}
