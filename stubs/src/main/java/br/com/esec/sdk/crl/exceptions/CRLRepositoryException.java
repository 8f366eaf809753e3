// Stand-in for the e-Sec SDK class br.com.esec.sdk.crl.exceptions.CRLRepositoryException (checked, a
// GeneralSecurityException).
package br.com.esec.sdk.crl.exceptions;

import java.security.GeneralSecurityException;

/** Failure to obtain or store a CRL. */
public class CRLRepositoryException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public CRLRepositoryException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public CRLRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
