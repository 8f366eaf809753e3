// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.PolicyBasedCadesVerificationResult (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import br.com.esec.pkix.x509.X509CertificateImpl;

/**
 * Stand-in for the e-Sec SDK's PolicyBasedCadesVerificationResult (the SDK itself can't be had): the
 * outcome of checking one CAdES signer against its signature policy.
 */
public class PolicyBasedCadesVerificationResult {

	private final List<SigningRulesException> failures = new ArrayList<SigningRulesException>();
	private boolean missingUnsignedAttributes;
	private boolean completed;
	private List<X509Certificate> chain;

	void fail(String message) {
		failures.add(new SigningRulesException(message));
	}

	void setMissingUnsignedAttributes() {
		missingUnsignedAttributes = true;
	}

	void setCompleted() {
		completed = true;
	}

	/** The signer's path, signer first. */
	void setChain(List<X509Certificate> chain) {
		this.chain = chain;
	}

	List<X509Certificate> getChain() {
		return chain;
	}

	/** True when no rule failed. */
	public boolean isOK() {
		return failures.isEmpty();
	}

	/** True when a mandated unsigned attribute is missing (the verifier can add it). */
	public boolean isMissingUnsignedAttributes() {
		return missingUnsignedAttributes;
	}

	/** The CA certificates of the signer's path, root last; null when no path was found. */
	public X509CertificateImpl[] getCaChain() {
		return chain == null || chain.size() < 2 ? null : CadesSupport.toImpl(chain.subList(1, chain.size()));
	}

	/** True when completeMessage added attributes to the message. */
	public boolean isMessageCompletedByVerifier() {
		return completed;
	}

	/** The failed rules; empty when OK. */
	public SigningRulesException[] getDetectedFailure() {
		return failures.toArray(new SigningRulesException[0]);
	}
}
