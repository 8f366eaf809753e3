package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps pa:VerifierRules: the unsigned properties the verifier must add.
 */
@XStreamAlias(value = "pa:VerifierRules")
public class VerifierRules {

	private static Logger logger = LoggerFactory.getLogger(VerifierRules.class);

	@XStreamAlias(value = "pa:MandatedQUnsignedProperties")
	private MandatedQUnsignedProperties mandatedQUnsignedProperties;

	public VerifierRules() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public MandatedQUnsignedProperties getMandatedQUnsignedProperties() {
		return mandatedQUnsignedProperties;
	}

	public void setMandatedQUnsignedProperties(MandatedQUnsignedProperties mandatedQUnsignedProperties) {
		this.mandatedQUnsignedProperties = mandatedQUnsignedProperties;
	}

}
