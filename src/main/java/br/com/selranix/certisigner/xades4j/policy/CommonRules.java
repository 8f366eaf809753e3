/*
 * Binds a pa:CommonRules element that groups four children: signer and verifier rules, the
 * signing-certificate trust condition, the time-stamp trust condition, and the algorithm
 * constraint set. Each child maps to its own bean type through the field aliases, and any child
 * absent from the XML stays null, so callers check each getter's result before use. The class and
 * all its accessors are final.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:CommonRules")
public final class CommonRules {

	private static Logger logger = LoggerFactory.getLogger(CommonRules.class);

	@XStreamAlias(value = "pa:SignerAndVerifierRules")
	private SignerAndVerifierRules signerAndVerifierRules;

	@XStreamAlias(value = "pa:SigningCertTrustCondition")
	private SigningCertTrustCondition signingCertTrustCondition;
	
	@XStreamAlias(value = "pa:TimeStampTrustCondition")
	private TimeStampTrustCondition timeStampTrustCondition;

	@XStreamAlias(value = "pa:AlgorithmConstraintSet")
	private AlgorithmConstraintSet algorithmConstraintSet;

	/**
	 * At trace level, reports this constructor's parameter types through the anonymous class's
	 * enclosing constructor. A failure in that reporting is swallowed, so construction always
	 * completes.
	 */
	public CommonRules() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public final SignerAndVerifierRules getSignerAndVerifierRules() {
		return signerAndVerifierRules;
	}

	public final void setSignerAndVerifierRules(SignerAndVerifierRules signerAndVerifierRules) {
		this.signerAndVerifierRules = signerAndVerifierRules;
	}

	public final SigningCertTrustCondition getSigningCertTrustCondition() {
		return signingCertTrustCondition;
	}

	public final void setSigningCertTrustCondition(SigningCertTrustCondition signingCertTrustCondition) {
		this.signingCertTrustCondition = signingCertTrustCondition;
	}

	public final AlgorithmConstraintSet getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}

	public final void setAlgorithmConstraintSet(AlgorithmConstraintSet algorithmConstraintSet) {
		this.algorithmConstraintSet = algorithmConstraintSet;
	}

	public final TimeStampTrustCondition getTimeStampTrustCondition() {
		return timeStampTrustCondition;
	}

	public final void setTimeStampTrustCondition(TimeStampTrustCondition timeStampTrustCondition) {
		this.timeStampTrustCondition = timeStampTrustCondition;
	}

}
