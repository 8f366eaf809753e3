// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs11.sc.OpencardProperties (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs11.sc;

/**
 * The smart-card settings: here they are only the PKCS#11 library of the card, from the system
 * property {@value #LIBRARY_PROPERTY}.
 */
public final class OpencardProperties {

	/** The system property naming the card's PKCS#11 library. */
	public static final String LIBRARY_PROPERTY = "certisigner.pkcs11.library";

	/** The library used when the property is not set (SoftHSM2, which stands in for the card). */
	public static final String DEFAULT_LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	private static final OpencardProperties INSTANCE = new OpencardProperties();

	private OpencardProperties() {
	}

	/** The single settings object. */
	public static OpencardProperties getInstance() {
		return INSTANCE;
	}

	/** The path of the card's PKCS#11 library. */
	public String getPkcs11Library() {
		return System.getProperty(LIBRARY_PROPERTY, DEFAULT_LIBRARY);
	}
}
