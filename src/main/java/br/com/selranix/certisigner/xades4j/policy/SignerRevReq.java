/*
 * Binds pa:SignerRevReq, which holds pa:CACerts and pa:EndRevReq children. Both start null because
 * the constructor only logs.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignerRevReq")
class SignerRevReq {

  private static Logger logger = LoggerFactory.getLogger(SignerRevReq.class);

  /**
   * The XML name comes from this alias, not from the field name cACerts, so renaming the field or
   * its getcACerts and setcACerts accessors leaves the written element unchanged.
   */
  @XStreamAlias("pa:CACerts")
  private CACerts cACerts;

  @XStreamAlias("pa:EndRevReq")
  private EndRevReq endRevReq;

  @SuppressWarnings("rawtypes")
  public SignerRevReq() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // Trace logging only. Exceptions from it are swallowed, so the object is always built.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public CACerts getcACerts() {
    return cACerts;
  }

  public void setcACerts(CACerts cACerts) {
    this.cACerts = cACerts;
  }

  public EndRevReq getEndRevReq() {
    return endRevReq;
  }

  public void setEndRevReq(EndRevReq endRevReq) {
    this.endRevReq = endRevReq;
  }

}
