/*
 * Binds a pa:CACerts element whose only child, pa:EnuRevReq, is kept as a string. The class is
 * package-private, so only code in this policy package uses it directly.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:CACerts")
class CACerts {

	private static Logger logger = LoggerFactory.getLogger(CACerts.class);

	@XStreamAlias(value = "pa:EnuRevReq")
	private String enuRevReq;

	public CACerts() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getEnuRevReq() {
		return enuRevReq;
	}

	public void setEnuRevReq(String enuRevReq) {
		this.enuRevReq = enuRevReq;
	}

}
