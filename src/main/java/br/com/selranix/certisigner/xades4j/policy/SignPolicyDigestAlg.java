/*
 * Holds a digest algorithm identifier, written as the Algorithm attribute. The class has no alias
 * of its own, so the element name comes from the field that refers to it, such as
 * pa:SignPolicyDigestAlg in SignaturePolicy.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignPolicyDigestAlg {

  private static Logger logger = LoggerFactory.getLogger(SignPolicyDigestAlg.class);

  /**
   * Written as an attribute, as in Algorithm="...". The capitalised field name is matched by the
   * alias, and a null value writes no attribute.
   */
  @XStreamAlias("Algorithm")
  @XStreamAsAttribute
  private String Algorithm;

  @SuppressWarnings("rawtypes")
  public SignPolicyDigestAlg() {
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

  public String getAlgorithm() {
    return Algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.Algorithm = algorithm;
  }
}
