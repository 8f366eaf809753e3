/*
 * Binds a pa:CommitmentRules element to a list of CommitmentRule objects, each a direct child
 * element.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:CommitmentRules")
class CommitmentRules {

	private static Logger logger = LoggerFactory.getLogger(CommitmentRules.class);

	/**
	 * An implicit collection with no wrapper element. Unlike AcceptablePolicySet, the constructor
	 * does not create the list, so getCommitmentRules returns null until the list is set.
	 */
	@XStreamImplicit
	private List<CommitmentRule> commitmentRules;

	public CommitmentRules() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public List<CommitmentRule> getCommitmentRules() {
		return commitmentRules;
	}

	public void setCommitmentRules(List<CommitmentRule> commitmentRules) {
		this.commitmentRules = commitmentRules;
	}	

}
