/*
 * Binds pa:SignPolicyIdentifier as a list of Identifier children. It starts with an empty list, so
 * callers can add entries through getIdentifiers without a null check.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignPolicyIdentifier")
class SignPolicyIdentifier {

  private static Logger logger = LoggerFactory.getLogger(SignPolicyIdentifier.class);

  /**
   * Implicit collection: each Identifier is written directly under this element, with no wrapper.
   */
  @XStreamImplicit
  private List<Identifier> identifiers;

  @SuppressWarnings("rawtypes")
  public SignPolicyIdentifier() {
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
    // This runs after the logging block, which swallows its own exceptions, so every object built
    // with this constructor has a list. A later setIdentifiers(null) still replaces it.
    identifiers = new ArrayList<>();
  }

  public List<Identifier> getIdentifiers() {
    return identifiers;
  }

  public void setIdentifiers(List<Identifier> identifiers) {
    this.identifiers = identifiers;
  }
}
