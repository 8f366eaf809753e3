// Stand-in for the e-Sec SDK's OCSP revocation information (the type CertificateStatusResponse.getRevokeInfo returns).
package br.com.esec.pkix.ocsp;

import java.util.Date;

/** Revocation information of an OCSP single response. */
public class RevokedInfo {

	private final Date revocationTime;

	/** Creates the information (time null when not revoked). */
	public RevokedInfo(Date revocationTime) {
		this.revocationTime = revocationTime;
	}

	/** When the certificate was revoked, or null. */
	public Date getRevocationTime() {
		return revocationTime;
	}
}
