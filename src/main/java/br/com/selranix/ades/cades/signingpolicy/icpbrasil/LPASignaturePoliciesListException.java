package br.com.selranix.ades.cades.signingpolicy.icpbrasil;

/**
 * Thrown when an ICP-Brasil list of approved CAdES policies (LPA) cannot be decoded.
 */
public class LPASignaturePoliciesListException extends Exception {

	/**
	 * Fixed serial version. Change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message and its cause. */
	public LPASignaturePoliciesListException(String message, Throwable cause) {
		super(message, cause);
	}
}
