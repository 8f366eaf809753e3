// Stand-in for the e-Sec SDK class br.com.esec.asn1.DecodingException (the SDK itself can't be had).
package br.com.esec.asn1;

/**
 * An ASN.1 decoding failure.
 */
public class DecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
