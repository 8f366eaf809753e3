// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.CMSTSPToken (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

/** A time-stamp token read from a CMS ContentInfo (e.g. a XAdES EncapsulatedTimeStamp). */
public class CMSTSPToken extends TSPToken {

	public CMSTSPToken(byte[] encoded) throws TSPDecodingException {
		super(encoded);
	}
}
