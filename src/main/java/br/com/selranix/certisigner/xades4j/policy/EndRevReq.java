/*
 * Binds a pa:EndRevReq element whose only child, pa:EnuRevReq, is held as a string. It has the
 * same shape as CACerts under a different element name and is also package-private.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:EndRevReq")
class EndRevReq {

	private static Logger logger = LoggerFactory.getLogger(EndRevReq.class);

	@XStreamAlias(value = "pa:EnuRevReq")
	private String enuRevReq;

	public EndRevReq() {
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
