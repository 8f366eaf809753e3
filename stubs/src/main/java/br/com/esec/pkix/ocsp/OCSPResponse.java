// Stand-in for the e-Sec SDK's OCSP response holder (the type CertificateStatus.getOcspInfo returns).
package br.com.esec.pkix.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

/** An OCSP response (RFC 6960) and its basic response. */
public class OCSPResponse {

	private final OCSPResp response;

	/** Parses a DER OCSPResponse. */
	public OCSPResponse(byte[] encoded) throws IOException {
		this.response = new OCSPResp(encoded);
	}

	/** The basic response, or null when the response carries none. */
	public BasicOCSPResponse getResponse() {
		try {
			Object o = response.getResponseObject();
			return o instanceof BasicOCSPResp ? new BasicOCSPResponse((BasicOCSPResp) o) : null;
		} catch (OCSPException e) {
			return null;
		}
	}
}
