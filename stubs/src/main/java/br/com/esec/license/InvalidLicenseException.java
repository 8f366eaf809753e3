package br.com.esec.license;

/**
 * Stand-in for the e-Sec SDK's licence exception (the SDK itself can't be had): thrown when a
 * licence is refused.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String message) {
		super(message);
	}
}
