/*
 * Binds a pa:AlgorithmConstraintSet element that wraps a single pa:SignerAlgConstraints child. It
 * is the type of CommonRules' algorithmConstraintSet field, and its accessors only pass that child
 * through.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:AlgorithmConstraintSet")
public class AlgorithmConstraintSet {

	private static Logger logger = LoggerFactory.getLogger(AlgorithmConstraintSet.class);

	/**
	 * Null after construction until a setter or XStream assigns it.
	 */
	@XStreamAlias(value = "pa:SignerAlgConstraints")
	private SignerAlgConstraints signerAlgConstraints;

	public AlgorithmConstraintSet() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public SignerAlgConstraints getSignerAlgConstraints() {
		return signerAlgConstraints;
	}

	public void setSignerAlgConstraints(SignerAlgConstraints signerAlgConstraints) {
		this.signerAlgConstraints = signerAlgConstraints;
	}

}
