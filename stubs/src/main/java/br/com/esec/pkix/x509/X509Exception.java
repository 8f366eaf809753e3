// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.X509Exception (checked, a GeneralSecurityException).
package br.com.esec.pkix.x509;

import java.security.GeneralSecurityException;

/** Failure to decode or handle an X.509 object. */
public class X509Exception extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public X509Exception(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public X509Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
