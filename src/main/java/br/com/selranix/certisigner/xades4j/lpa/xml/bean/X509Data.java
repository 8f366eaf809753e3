/*
 * Maps an X509Data element whose single ds:X509Certificate child is held as text in a String
 * field, which XStream reads and writes.
 */
package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "X509Data")
public class X509Data {

	private static Logger logger = LoggerFactory.getLogger(X509Data.class);

	@XStreamAlias(value = "ds:X509Certificate")
	private String x509Certificate;

	public X509Data() {
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous class created here has this constructor as its enclosing
				// constructor, so the logged parameter types are this constructor's (none). Any
				// exception from that lookup is caught and dropped, so construction still
				// completes.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(String x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

}
