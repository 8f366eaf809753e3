// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicyException (the SDK itself can't be had).
package br.com.esec.ades.cades.signingpolicy;

/**
 * Stand-in for the e-Sec SDK's ETSISignaturePolicyException (the SDK itself can't be had): a signature policy document that can't be read or used.
 */
public class ETSISignaturePolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ETSISignaturePolicyException(String message) {
		super(message);
	}

	public ETSISignaturePolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
