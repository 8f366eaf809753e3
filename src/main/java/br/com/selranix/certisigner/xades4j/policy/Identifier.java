/*
 * Binds a XAdES:Identifier element, with content as its text and Qualifier as its attribute, and
 * returns that text with the "urn:oid:" prefix removed.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "XAdES:Identifier")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "content" })

public class Identifier {

	private static Logger logger = LoggerFactory.getLogger(Identifier.class);

	@XStreamAlias(value = "Qualifier")
	@XStreamAsAttribute
	private String qualifier;

	private String content;

	public Identifier() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// replaceAll treats "urn:oid:" as a regular expression with no special characters and removes
	// every occurrence, not just a leading one. "urn:oid:1.2.3" gives "1.2.3", text without the
	// prefix is returned unchanged, and null content gives null.
	public String getContentOid() {
		String r = null;
		if (this.content != null) {
			r = this.content.replaceAll("urn:oid:", "");
		}
		return r;
	}

}
