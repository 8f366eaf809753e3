// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.NotCompleteCertificateChainException (the SDK itself can't be had).
package br.com.esec.ades.cades;

/**
 * Stand-in for the e-Sec SDK's NotCompleteCertificateChainException (the SDK itself can't be had): a signer certificate chain that does not end in a self-signed root.
 */
public class NotCompleteCertificateChainException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotCompleteCertificateChainException(String message) {
		super(message);
	}
}
