package br.com.esec.license;

/**
 * Stand-in for the e-Sec SDK's licence check (the SDK itself can't be had). No licence can be
 * validated here, so every call is refused.
 */
public final class License {

	/** The message of every refusal. */
	public static final String REFUSED = "No licence can be validated here: this is a stand-in for the e-Sec licence check.";

	private License() {
	}

	/**
	 * Always refuses.
	 *
	 * @param info the licensee text
	 * @param key the licence key
	 * @throws InvalidLicenseException always
	 */
	public static void addLicense(String info, String key) throws InvalidLicenseException {
		throw new InvalidLicenseException(REFUSED);
	}
}
