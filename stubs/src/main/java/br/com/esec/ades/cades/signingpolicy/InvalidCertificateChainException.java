// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.signingpolicy.InvalidCertificateChainException (the SDK itself can't be had).
package br.com.esec.ades.cades.signingpolicy;

/**
 * Stand-in for the e-Sec SDK's InvalidCertificateChainException (the SDK itself can't be had): a signer certificate chain the policy does not accept.
 */
public class InvalidCertificateChainException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCertificateChainException(String message) {
		super(message);
	}

	public InvalidCertificateChainException(String message, Throwable cause) {
		super(message, cause);
	}
}
