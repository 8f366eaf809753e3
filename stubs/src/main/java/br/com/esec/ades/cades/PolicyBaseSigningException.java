// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.PolicyBaseSigningException (the SDK itself can't be had).
package br.com.esec.ades.cades;

/**
 * Stand-in for the e-Sec SDK's PolicyBaseSigningException (the SDK itself can't be had): a signing step the signature policy does not allow.
 */
public class PolicyBaseSigningException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyBaseSigningException(String message) {
		super(message);
	}

	public PolicyBaseSigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
