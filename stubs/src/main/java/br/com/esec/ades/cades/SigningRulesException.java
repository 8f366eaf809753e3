// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.SigningRulesException (the SDK itself can't be had).
package br.com.esec.ades.cades;

/**
 * Stand-in for the e-Sec SDK's SigningRulesException (the SDK itself can't be had): one rule of the signature policy that a signature breaks.
 */
public class SigningRulesException extends Exception {

	private static final long serialVersionUID = 1L;

	public SigningRulesException(String message) {
		super(message);
	}
}
