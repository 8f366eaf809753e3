// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.exceptions.CertificateManagerException (checked).
package br.com.esec.sdk.manager.exceptions;

/** Failure of a certificate manager. */
public class CertificateManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public CertificateManagerException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public CertificateManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
