// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7MessageException (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import java.security.GeneralSecurityException;

/** A PKCS#7 message could not be parsed, built or verified. */
public class PKCS7MessageException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public PKCS7MessageException(String message) {
		super(message);
	}

	public PKCS7MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
