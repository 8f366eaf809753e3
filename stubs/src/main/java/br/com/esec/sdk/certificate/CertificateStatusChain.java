// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.CertificateStatusChain.
package br.com.esec.sdk.certificate;

/** The statuses of a path, leaf first, root last. */
public class CertificateStatusChain {

	private final CertificateStatus[] statuses;

	/** Creates the chain result. */
	public CertificateStatusChain(CertificateStatus[] statuses) {
		this.statuses = statuses;
	}

	/** 1 when any certificate failed, 0 otherwise. */
	public int getCertChainStatus() {
		for (CertificateStatus s : statuses) {
			if (s.getStatus() == CertificateStatus.FAILED) {
				return CertificateStatus.FAILED;
			}
		}
		return CertificateStatus.OK;
	}

	/** The statuses, leaf first, root last. */
	public CertificateStatus[] getCertStatusList() {
		return statuses.clone();
	}
}
