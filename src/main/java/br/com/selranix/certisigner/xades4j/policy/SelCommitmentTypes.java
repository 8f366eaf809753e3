/*
 * Binds the pa:SelCommitmentTypes element as a list of SelCommitmentType entries, so it is the
 * container for the elements that class maps.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SelCommitmentTypes")
class SelCommitmentTypes {

  private static Logger logger = LoggerFactory.getLogger(SelCommitmentTypes.class);

  /**
   * Implicit collection: each entry is its own pa:SelCommitmentType child directly under this
   * element. The list starts null, and the setter stores the caller's list itself, so later
   * changes to that list show up here.
   */
  @XStreamImplicit
  private List<SelCommitmentType> selCommitmentType;

  @SuppressWarnings("rawtypes")
  public SelCommitmentTypes() {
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

  public List<SelCommitmentType> getSelCommitmentType() {
    return selCommitmentType;
  }

  public void setSelCommitmentType(List<SelCommitmentType> selCommitmentType) {
    this.selCommitmentType = selCommitmentType;
  }
}
