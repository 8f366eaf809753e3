// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs11.jcryptoki;

import java.util.Map;

/**
 * A failed PKCS#11 call and its CK_RV code.
 */
public class CryptokiException extends Exception {

	private static final long serialVersionUID = 1L;

	/** CKR_GENERAL_ERROR, used when no PKCS#11 code is known. */
	public static final long CKR_GENERAL_ERROR = 0x5L;

	/** The codes that can be told apart by name in a SunPKCS11 failure. */
	private static final Map<String, Long> CODES = Map.of(
			"CKR_PIN_INCORRECT", 0xA0L,
			"CKR_PIN_INVALID", 0xA1L,
			"CKR_PIN_LEN_RANGE", 0xA2L,
			"CKR_PIN_EXPIRED", 0xA3L,
			"CKR_PIN_LOCKED", 0xA4L,
			"CKR_TOKEN_NOT_PRESENT", 0xE0L,
			"CKR_TOKEN_NOT_RECOGNIZED", 0xE1L,
			"CKR_USER_PIN_NOT_INITIALIZED", 0x102L,
			"CKR_DEVICE_REMOVED", 0x32L);

	private final ReturnValue returnValue;

	public CryptokiException(long rv, String message, Throwable cause) {
		super(message, cause);
		this.returnValue = new ReturnValue(rv, nameOf(rv));
	}

	/** The PKCS#11 return value of the failure. */
	public ReturnValue getReturnValue() {
		return returnValue;
	}

	/**
	 * Wraps a JCA failure, taking the CK_RV from the SunPKCS11 exception in its cause chain (whose
	 * message is the CK_RV name), or CKR_GENERAL_ERROR.
	 */
	public static CryptokiException from(String what, Throwable failure) {
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (t.getClass().getName().endsWith("PKCS11Exception") && t.getMessage() != null) {
				String name = t.getMessage().trim();
				int space = name.indexOf(' ');
				if (space > 0) {
					name = name.substring(0, space);
				}
				Long code = CODES.get(name);
				if (code != null) {
					return new CryptokiException(code, what + ": " + name, failure);
				}
			}
		}
		return new CryptokiException(CKR_GENERAL_ERROR, what + ": " + failure, failure);
	}

	private static String nameOf(long rv) {
		for (Map.Entry<String, Long> e : CODES.entrySet()) {
			if (e.getValue() == rv) {
				return e.getKey();
			}
		}
		return rv == CKR_GENERAL_ERROR ? "CKR_GENERAL_ERROR" : "CKR_0x" + Long.toHexString(rv);
	}
}
