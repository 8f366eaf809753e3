/*
 * Binds a pa:Empty element that carries no children, only three attributes: the xmlns:xsi and
 * xmlns:ns5 declarations and an xsi:type value. The class is package-private.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:Empty")
class Empty {

	private static Logger logger = LoggerFactory.getLogger(Empty.class);

	@XStreamAlias(value = "xmlns:xsi")
	@XStreamAsAttribute
	private String xsi;

	@XStreamAlias(value = "xmlns:ns5")
	@XStreamAsAttribute
	private String ns5;

	/**
	 * All three values are plain strings. The prefixes in the aliases are only names, and nothing
	 * here checks that the xsi:type value matches a declared prefix.
	 */
	@XStreamAlias(value = "xsi:type")
	@XStreamAsAttribute
	private String type;

	public Empty() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getXsi() {
		return xsi;
	}

	public void setXsi(String xsi) {
		this.xsi = xsi;
	}

	public String getNs5() {
		return ns5;
	}

	public void setNs5(String ns5) {
		this.ns5 = ns5;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
