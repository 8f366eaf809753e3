/*
 * Binds a pa:CommitmentRule element that wraps one pa:SelCommitmentTypes child. Instances are the
 * items of the list held by CommitmentRules.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:CommitmentRule")
class CommitmentRule {

	private static Logger logger = LoggerFactory.getLogger(CommitmentRule.class);

	/**
	 * Left null by the constructor; it is filled by XStream when the child element is present, or
	 * through the setter.
	 */
	@XStreamAlias(value = "pa:SelCommitmentTypes")
	private SelCommitmentTypes selCommitmentTypes;

	public CommitmentRule() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public SelCommitmentTypes getSelCommitmentTypes() {
		return selCommitmentTypes;
	}

	public void setSelCommitmentTypes(SelCommitmentTypes selCommitmentTypes) {
		this.selCommitmentTypes = selCommitmentTypes;
	}

}
