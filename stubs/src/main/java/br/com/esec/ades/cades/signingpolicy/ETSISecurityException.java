// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.signingpolicy.ETSISecurityException (the SDK itself can't be had).
package br.com.esec.ades.cades.signingpolicy;

/**
 * Stand-in for the e-Sec SDK's ETSISecurityException (the SDK itself can't be had): a cryptographic failure while reading or checking a signature policy.
 */
public class ETSISecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public ETSISecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
