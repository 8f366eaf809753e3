package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps pa:SigningPeriod, the period in which the policy may be used; the dates are kept as read.
 */
@XStreamAlias(value = "pa:SigningPeriod")
public final class SigningPeriod {

	private static Logger logger = LoggerFactory.getLogger(SigningPeriod.class);

	@XStreamAlias(value = "pa:NotBefore")
	private String notBefore;

	/**
	 * Null when the policy has no end date.
	 */
	@XStreamAlias(value = "pa:NotAfter")
	private String notAfter;

	public SigningPeriod() {
		// Trace-only reflection. Any failure is ignored, so construction always succeeds.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both dates stay the raw strings read. Nothing here parses, checks or compares them.
	 */
	public final String getNotBefore() {
		return notBefore;
	}

	public final void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public final String getNotAfter() {
		return notAfter;
	}

	public final void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

}
