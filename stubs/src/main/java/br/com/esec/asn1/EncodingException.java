// Stand-in for the e-Sec SDK class br.com.esec.asn1.EncodingException (the SDK itself can't be had).
package br.com.esec.asn1;

/**
 * An ASN.1 encoding failure.
 */
public class EncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
