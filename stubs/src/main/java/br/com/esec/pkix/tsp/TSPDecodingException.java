// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.TSPDecodingException (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

/** A time-stamp token could not be decoded. */
public class TSPDecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public TSPDecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
