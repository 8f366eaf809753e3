/*
 * Binds a pa:AcceptablePolicy element holding one XAdES:Identifier child, which XStream reads into
 * an Identifier object.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:AcceptablePolicy")
public class AcceptablePolicy {

	private static Logger logger = LoggerFactory.getLogger(AcceptablePolicy.class);

	/**
	 * The alias on this field names the child element; Identifier also declares the same alias at
	 * class level.
	 */
	@XStreamAlias(value = "XAdES:Identifier")
	private Identifier identifier;

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public AcceptablePolicy() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

}
