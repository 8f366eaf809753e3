/*
 * Root bean of a signature policy XML document, which XStream writes as pa:SignaturePolicy. Its
 * namespace declarations are attributes, and it has children for the digest algorithm, transforms,
 * policy info and policy digest. The constructor builds empty SignPolicyDigestAlg, Transforms and
 * SignPolicyInfo objects, so a new policy can be filled through getters without null checks. The
 * three namespace strings and the digest stay null until set. toString walks the same fields for
 * logging.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.Transforms;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignaturePolicy")
public class SignaturePolicy {

  private static Logger logger = LoggerFactory.getLogger(SignaturePolicy.class);

  /**
   * The xmlns declarations are plain string attributes here. The pa, ds and XAdES prefixes used in
   * the aliases are declared by this element only when these strings are set.
   */
  @XStreamAlias("xmlns:pa")
  @XStreamAsAttribute
  private String xmlnsPa;

  @XStreamAlias("xmlns:ds")
  @XStreamAsAttribute
  private String xmlnsDs;

  @XStreamAlias("xmlns:XAdES")
  @XStreamAsAttribute
  private String xmlnsXAdES;

  @XStreamAlias("pa:SignPolicyDigestAlg")
  private SignPolicyDigestAlg signPolicyDigestAlg;

  /**
   * Transforms comes from the lpa.xml.bean package and is written under the ds: prefix rather than
   * pa:.
   */
  @XStreamAlias("ds:Transforms")
  private Transforms transforms;

  @XStreamAlias("pa:SignPolicyInfo")
  private SignPolicyInfo signPolicyInfo;

  /**
   * The digest is kept as element text. This class neither computes it nor checks it against
   * signPolicyDigestAlg.
   */
  @XStreamAlias("pa:SignPolicyDigest")
  private String signPolicyDigest;

  @SuppressWarnings("rawtypes")
  public SignaturePolicy() {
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
    // Only these three children are built in advance. The xmlns fields and signPolicyDigest start
    // null.
    this.transforms = new Transforms();
    this.signPolicyDigestAlg = new SignPolicyDigestAlg();
    this.signPolicyInfo = new SignPolicyInfo();
  }

  public SignPolicyDigestAlg getSignPolicyDigestAlg() {
    return signPolicyDigestAlg;
  }

  public void setSignPolicyDigestAlg(SignPolicyDigestAlg signPolicyDigestAlg) {
    this.signPolicyDigestAlg = signPolicyDigestAlg;
  }

  public Transforms getTransforms() {
    return transforms;
  }

  public void setTransforms(Transforms transforms) {
    this.transforms = transforms;
  }

  public SignPolicyInfo getSignPolicyInfo() {
    return signPolicyInfo;
  }

  public void setSignPolicyInfo(SignPolicyInfo signPolicyInfo) {
    this.signPolicyInfo = signPolicyInfo;
  }

  public String getSignPolicyDigest() {
    return signPolicyDigest;
  }

  public void setSignPolicyDigest(String signPolicyDigest) {
    this.signPolicyDigest = signPolicyDigest;
  }

  public String getXmlnsPa() {
    return xmlnsPa;
  }

  public void setXmlnsPa(String xmlnsPa) {
    this.xmlnsPa = xmlnsPa;
  }

  public String getXmlnsDs() {
    return xmlnsDs;
  }

  public void setXmlnsDs(String xmlnsDs) {
    this.xmlnsDs = xmlnsDs;
  }

  public String getXmlnsXAdES() {
    return xmlnsXAdES;
  }

  public void setXmlnsXAdES(String xmlnsXAdES) {
    this.xmlnsXAdES = xmlnsXAdES;
  }

  @Override
  public String toString() {
    // StringBuilder.append prints a null field as "null", giving for example
    // "signPolicyDigest=null". SignPolicyDigestAlg and SignPolicyInfo do not override toString, so
    // they print as class name and hash code.
    return new StringBuilder().append("SignaturePolicy [xmlnsPa=").append(xmlnsPa)
      .append(", xmlnsDs=").append(xmlnsDs).append(", xmlnsXAdES=").append(xmlnsXAdES)
      .append(", signPolicyDigestAlg=").append(signPolicyDigestAlg)
      .append(", transforms=").append(transforms)
      .append(", signPolicyInfo=").append(signPolicyInfo)
      .append(", signPolicyDigest=").append(signPolicyDigest).append("]").toString();
  }
}
