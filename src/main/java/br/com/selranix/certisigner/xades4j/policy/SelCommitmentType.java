/*
 * Binds one pa:SelCommitmentType element, whose only child is a pa:Empty element.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SelCommitmentType")
class SelCommitmentType {

  private static Logger logger = LoggerFactory.getLogger(SelCommitmentType.class);

  /**
   * XStream leaves a null field out of the XML it writes, so pa:Empty appears only after an
   * instance has been set or read.
   */
  @XStreamAlias("pa:Empty")
  private Empty empty;

  @SuppressWarnings("rawtypes")
  public SelCommitmentType() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // Any reflection or logging failure is swallowed, so tracing never stops the object from
        // being built.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public Empty getEmpty() {
    return empty;
  }

  public void setEmpty(Empty empty) {
    this.empty = empty;
  }
}
