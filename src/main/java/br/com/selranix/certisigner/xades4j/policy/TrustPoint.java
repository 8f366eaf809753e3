package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps pa:TrustPoint, whose ds:X509Certificate holds the trusted certificate in Base64 DER.
 */
@XStreamAlias(value = "pa:TrustPoint")
public final class TrustPoint {

	private static Logger logger = LoggerFactory.getLogger(TrustPoint.class);

	@XStreamAlias(value = "ds:X509Certificate")
	private String x509Certificate;

	public TrustPoint() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public final String getX509Certificate() {
		return x509Certificate;
	}

	public final void setX509Certificate(String x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

}
