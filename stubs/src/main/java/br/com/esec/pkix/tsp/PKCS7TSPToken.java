// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.PKCS7TSPToken (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

/** A time-stamp token read from its PKCS#7 ContentInfo. */
public class PKCS7TSPToken extends TSPToken {

	public PKCS7TSPToken(byte[] encoded) throws TSPDecodingException {
		super(encoded);
	}
}
