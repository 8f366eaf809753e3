// Stand-in for the e-Sec SDK class br.com.esec.pkix.ocsp.CertificateStatusResponse.
package br.com.esec.pkix.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/** The OCSP status of one certificate. */
public class CertificateStatusResponse {

	/** Status codes of {@link #getCertStatus()}. */
	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;

	private final SingleResp response;

	/** Wraps a BouncyCastle single response. */
	public CertificateStatusResponse(SingleResp response) {
		this.response = response;
	}

	/** When the status was known correct. */
	public Date getThisUpdate() {
		return response.getThisUpdate();
	}

	/** 0 = good, 1 = revoked, 2 = unknown. */
	public int getCertStatus() {
		Object status = response.getCertStatus();
		if (status == null) {
			return GOOD;
		}
		return status instanceof UnknownStatus ? UNKNOWN : REVOKED;
	}

	/** Revocation information; never null (its time is null unless revoked). */
	public RevokedInfo getRevokeInfo() {
		Object status = response.getCertStatus();
		return new RevokedInfo(status instanceof RevokedStatus ? ((RevokedStatus) status).getRevocationTime() : null);
	}
}
