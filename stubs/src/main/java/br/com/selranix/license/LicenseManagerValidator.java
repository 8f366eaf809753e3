package br.com.selranix.license;

import java.util.HashMap;

/**
 * Stand-in for the licence-file validator (a separate product that can't be had). No licence can
 * be validated here, so every file is refused, with the reason in the messages.
 */
public class LicenseManagerValidator {

	private final HashMap<String, String> hmMessages = new HashMap<String, String>();

	/**
	 * Always refuses.
	 *
	 * @param licenseFile the licence file path
	 * @param productId the product id
	 * @param version the product version
	 * @return always false
	 */
	public boolean validate(String licenseFile, String productId, String version) {
		hmMessages.put("license", "No licence can be validated here: this is a stand-in for the licence validator.");
		return false;
	}

	public HashMap<String, String> getHmMessages() {
		return hmMessages;
	}
}
