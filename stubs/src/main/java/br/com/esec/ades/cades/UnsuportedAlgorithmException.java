// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.UnsuportedAlgorithmException (the SDK itself can't be had).
package br.com.esec.ades.cades;

/**
 * Stand-in for the e-Sec SDK's UnsuportedAlgorithmException (the SDK itself can't be had): a signing algorithm the signature policy does not allow (the SDK's spelling).
 */
public class UnsuportedAlgorithmException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsuportedAlgorithmException(String message) {
		super(message);
	}

	public UnsuportedAlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
