// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.KeyUsageVerifier.
package br.com.esec.sdk.certificate;

import br.com.esec.sdk.certificate.exceptions.CertificateVerifierException;

/**
 * Checks that a certificate allows the required key usages (X.509 KeyUsage bit numbers, e.g. 2 =
 * keyEncipherment, 3 = dataEncipherment). A certificate without the KeyUsage extension allows every usage.
 */
public class KeyUsageVerifier {

	private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private final int[] usages;

	/** Creates the verifier for the required usages. */
	public KeyUsageVerifier(int[] usages) {
		this.usages = usages.clone();
	}

	/** Adds one failure to the status for each required usage the certificate lacks; returns whether it passed. */
	public boolean verify(CertificateStatus status) {
		boolean[] keyUsage = status.getCertificate().getKeyUsage();
		boolean ok = true;
		if (keyUsage == null) {
			return ok;
		}
		for (int u : usages) {
			if (u >= keyUsage.length || !keyUsage[u]) {
				ok = false;
				status.addException(new CertificateVerifierException(CertificateVerifierException.KEY_USAGE_NOT_ALLOWED,
						"Key usage " + (u < NAMES.length ? NAMES[u] : String.valueOf(u)) + " not allowed by the certificate"));
			}
		}
		return ok;
	}
}
