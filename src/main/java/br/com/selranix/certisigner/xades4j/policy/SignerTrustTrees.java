/*
 * Binds pa:SignerTrustTrees as a list of CertificateTrustPoint entries. The final class and final
 * accessors keep subclasses from changing how the list is read or replaced.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignerTrustTrees")
public final class SignerTrustTrees {

  private static Logger logger = LoggerFactory.getLogger(SignerTrustTrees.class);

  /**
   * Each trust point is written as its own child element, with no wrapper. The list is null until
   * set, and the getter returns the stored list itself, so a caller that changes it changes this
   * object.
   */
  @XStreamImplicit
  private List<CertificateTrustPoint> certificateTrustPoint;

  @SuppressWarnings("rawtypes")
  public SignerTrustTrees() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public final List<CertificateTrustPoint> getCertificateTrustPoint() {
    return certificateTrustPoint;
  }

  public final void setCertificateTrustPoint(List<CertificateTrustPoint> certificateTrustPoint) {
    this.certificateTrustPoint = certificateTrustPoint;
  }
}
