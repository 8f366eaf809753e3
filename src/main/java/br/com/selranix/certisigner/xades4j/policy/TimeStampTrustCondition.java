package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps pa:TimeStampTrustCondition. Its presence means the policy requires a signature timestamp; the trust
 * trees and revocation requirements apply to the timestamp authority.
 */
@XStreamAlias(value = "pa:TimeStampTrustCondition")
public final class TimeStampTrustCondition {

	private static Logger logger = LoggerFactory.getLogger(TimeStampTrustCondition.class);

	/**
	 * The timestamp authority's trust trees and revocation requirements reuse the signer-side
	 * classes, so their children are mapped as for the signer.
	 */
	@XStreamAlias(value = "pa:TtsCertificateTrustTrees")
	private SignerTrustTrees ttsCertificateTrustTrees;

	@XStreamAlias(value = "pa:TtsRevReq")
	private SignerRevReq ttsRevReq;

	/**
	 * Name constraints, caution period and timestamp delay stay raw strings; nothing here parses
	 * them.
	 */
	@XStreamAlias(value = "pa:TtsNameConstraints")
	private String ttsNameConstraints;

	@XStreamAlias(value = "pa:CautionPeriod")
	private String cautionPeriod;

	@XStreamAlias(value = "pa:SignatureTimestampDelay")
	private String signatureTimestampDelay;

	public TimeStampTrustCondition() {
		// Trace-only reflection. Any failure is ignored, so construction always succeeds.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public final SignerTrustTrees getTtsCertificateTrustTrees() {
		return ttsCertificateTrustTrees;
	}

	public final void setTtsCertificateTrustTrees(SignerTrustTrees ttsCertificateTrustTrees) {
		this.ttsCertificateTrustTrees = ttsCertificateTrustTrees;
	}

	public final SignerRevReq getTtsRevReq() {
		return ttsRevReq;
	}

	public final void setTtsRevReq(SignerRevReq ttsRevReq) {
		this.ttsRevReq = ttsRevReq;
	}

	public final String getTtsNameConstraints() {
		return ttsNameConstraints;
	}

	public final void setTtsNameConstraints(String ttsNameConstraints) {
		this.ttsNameConstraints = ttsNameConstraints;
	}

	public final String getCautionPeriod() {
		return cautionPeriod;
	}

	public final void setCautionPeriod(String cautionPeriod) {
		this.cautionPeriod = cautionPeriod;
	}

	public final String getSignatureTimestampDelay() {
		return signatureTimestampDelay;
	}

	public final void setSignatureTimestampDelay(String signatureTimestampDelay) {
		this.signatureTimestampDelay = signatureTimestampDelay;
	}

}
