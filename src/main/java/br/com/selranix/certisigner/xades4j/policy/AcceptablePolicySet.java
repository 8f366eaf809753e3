/*
 * Binds a pa:AcceptablePolicySet element to a list of AcceptablePolicy entries, each a direct
 * child element, with the list created empty by the constructor.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:AcceptablePolicySet")
public class AcceptablePolicySet {

	private static Logger logger = LoggerFactory.getLogger(AcceptablePolicySet.class);

	@XStreamImplicit
	private List<AcceptablePolicy> acceptablePolicies;

	public AcceptablePolicySet() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
		// Because of this, getAcceptablePolicies on a newly constructed set returns an empty list
		// rather than null. setAcceptablePolicies can still replace it with any list, including
		// null.
		acceptablePolicies = new ArrayList<AcceptablePolicy>();
	}

	public List<AcceptablePolicy> getAcceptablePolicies() {
		return acceptablePolicies;
	}

	public void setAcceptablePolicies(List<AcceptablePolicy> acceptablePolicies) {
		this.acceptablePolicies = acceptablePolicies;
	}
	

}
