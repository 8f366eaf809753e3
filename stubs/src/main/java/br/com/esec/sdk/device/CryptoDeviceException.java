// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.CryptoDeviceException (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.GeneralSecurityException;

/**
 * A crypto device that can't be opened or read.
 */
public class CryptoDeviceException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public CryptoDeviceException(String message) {
		super(message);
	}

	public CryptoDeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
