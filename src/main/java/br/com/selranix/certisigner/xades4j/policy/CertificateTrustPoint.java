/*
 * Binds a pa:CertificateTrustPoint element with three children: a pa:TrustPoint, a
 * pa:AcceptablePolicySet of AcceptablePolicy entries, and a pa:PathLenConstraint number. The class
 * and its accessors are final, so it cannot be subclassed and its accessors cannot be overridden.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:CertificateTrustPoint")
public final class CertificateTrustPoint {

	private static Logger logger = LoggerFactory.getLogger(CertificateTrustPoint.class);

	@XStreamAlias(value = "pa:TrustPoint")
	private TrustPoint trustPoint;

	@XStreamAlias(value = "pa:AcceptablePolicySet")
	private AcceptablePolicySet acceptablePolicySet;

	/**
	 * Read from the element text as an arbitrary-size integer. It stays null when the element is
	 * absent, so callers null-check it before use.
	 */
	@XStreamAlias(value = "pa:PathLenConstraint")
	private BigInteger pathLenConstraint;

	public CertificateTrustPoint() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public final TrustPoint getTrustPoint() {
		return trustPoint;
	}

	public final void setTrustPoint(TrustPoint trustPoint) {
		this.trustPoint = trustPoint;
	}

	public final AcceptablePolicySet getAcceptablePolicySet() {
		return acceptablePolicySet;
	}

	public final void setAcceptablePolicySet(AcceptablePolicySet acceptablePolicySet) {
		this.acceptablePolicySet = acceptablePolicySet;
	}

	public final BigInteger getPathLenConstraint() {
		return pathLenConstraint;
	}

	public final void setPathLenConstraint(BigInteger pathLenConstraint) {
		this.pathLenConstraint = pathLenConstraint;
	}

}
