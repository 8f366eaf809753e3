/*
 * Binds pa:SignerRules: the mandated signed and unsigned qualifying property sets, plus the
 * mandated certificate reference and certificate info values. The two property sets are nested
 * beans, while the two mandated values are plain text elements. All four fields stay null until
 * set, since the constructor only logs, and XStream leaves null fields out of the XML it writes.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignerRules")
public class SignerRules {

  private static Logger logger = LoggerFactory.getLogger(SignerRules.class);

  @XStreamAlias("pa:MandatedSignedQProperties")
  private MandatedSignedQProperties mandatedSignedQProperties;

  /**
   * This class holds the QPropertyID list, whose entries are written directly under the
   * pa:MandatedUnsignedQProperties element.
   */
  @XStreamAlias("pa:MandatedUnsignedQProperties")
  private MandatedUnsignedQProperties mandatedUnsignedQProperties;

  /**
   * Both mandated values are stored as element text, with no check on their content.
   */
  @XStreamAlias("pa:MandatedCertificateRef")
  private String mandatedCertificateRef;

  @XStreamAlias("pa:MandatedCertificateInfo")
  private String mandatedCertificateInfo;

  @SuppressWarnings("rawtypes")
  public SignerRules() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // The anonymous class is declared in this constructor, so its enclosing constructor is
        // this no-arg one and an empty parameter-type array is logged. Failures are swallowed.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public MandatedSignedQProperties getMandatedSignedQProperties() {
    return mandatedSignedQProperties;
  }

  public void setMandatedSignedQProperties(MandatedSignedQProperties mandatedSignedQProperties) {
    this.mandatedSignedQProperties = mandatedSignedQProperties;
  }

  public MandatedUnsignedQProperties getMandatedUnsignedQProperties() {
    return mandatedUnsignedQProperties;
  }

  public void setMandatedUnsignedQProperties(
    MandatedUnsignedQProperties mandatedUnsignedQProperties) {
    this.mandatedUnsignedQProperties = mandatedUnsignedQProperties;
  }

  public String getMandatedCertificateRef() {
    return mandatedCertificateRef;
  }

  public void setMandatedCertificateRef(String mandatedCertificateRef) {
    this.mandatedCertificateRef = mandatedCertificateRef;
  }

  public String getMandatedCertificateInfo() {
    return mandatedCertificateInfo;
  }

  public void setMandatedCertificateInfo(String mandatedCertificateInfo) {
    this.mandatedCertificateInfo = mandatedCertificateInfo;
  }
}
