/*
 * Maps the pa:MandatedUnsignedQProperties XML element to a bean that XStream reads and writes,
 * keeping its repeated pa:QPropertyID children as a list. The constructor does nothing but
 * optional trace logging.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:MandatedUnsignedQProperties")
public class MandatedUnsignedQProperties {

  private static Logger logger = LoggerFactory.getLogger(MandatedUnsignedQProperties.class);

  /**
   * Implicit collection: each QPropertyID is written directly under this element, with no wrapper.
   * The list is not created in the constructor, so it stays null until it is set or filled from
   * XML.
   */
  @XStreamImplicit
  private List<QPropertyID> qPropertyID;

  @SuppressWarnings("rawtypes")
  public MandatedUnsignedQProperties() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // The anonymous class is declared inside this constructor, so getEnclosingConstructor
        // returns this no-arg constructor and an empty parameter-type array is logged.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public List<QPropertyID> getqPropertyID() {
    return qPropertyID;
  }

  public void setqPropertyID(List<QPropertyID> qPropertyID) {
    this.qPropertyID = qPropertyID;
  }
}
