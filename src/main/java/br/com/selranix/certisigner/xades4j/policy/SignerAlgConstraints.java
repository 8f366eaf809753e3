/*
 * Binds pa:SignerAlgConstraints as a list of AlgAndLength entries, each written as a direct child
 * element.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignerAlgConstraints")
public class SignerAlgConstraints {

  private static Logger logger = LoggerFactory.getLogger(SignerAlgConstraints.class);

  /**
   * Implicit collection with no wrapper element. It is null until setAlgAndLengths is called or
   * XStream fills it, and the setter keeps the caller's list rather than a copy.
   */
  @XStreamImplicit
  private List<AlgAndLength> algAndLengths;

  @SuppressWarnings("rawtypes")
  public SignerAlgConstraints() {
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

  public List<AlgAndLength> getAlgAndLengths() {
    return algAndLengths;
  }

  public void setAlgAndLengths(List<AlgAndLength> algAndLengths) {
    this.algAndLengths = algAndLengths;
  }
}
