// Stand-in for the e-Sec SDK class br.com.esec.asn1.ByteSourceException (the SDK itself can't be had).
package br.com.esec.asn1;

/**
 * An I/O failure while reading a byte source.
 */
public class ByteSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ByteSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
