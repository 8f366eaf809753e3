// Stand-in for the e-Sec SDK class br.com.esec.pkix.ocsp.BasicOCSPResponse.
package br.com.esec.pkix.ocsp;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/** A basic OCSP response: one status per certificate asked about. */
public class BasicOCSPResponse {

	private final BasicOCSPResp response;

	/** Wraps a BouncyCastle basic response. */
	public BasicOCSPResponse(BasicOCSPResp response) {
		this.response = response;
	}

	/** The single responses, in order. */
	public List<CertificateStatusResponse> getResponses() {
		List<CertificateStatusResponse> list = new ArrayList<>();
		for (SingleResp r : response.getResponses()) {
			list.add(new CertificateStatusResponse(r));
		}
		return list;
	}
}
