/*
 * Pairs a policy's signer rules and verifier rules under pa:SignerAndVerifierRules. Each is a
 * child element that stays null until set.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignerAndVerifierRules")
public class SignerAndVerifierRules {

  private static Logger logger = LoggerFactory.getLogger(SignerAndVerifierRules.class);

  /**
   * SignerRules carries a class alias with this same name, so the element is named pa:SignerRules
   * whether the name comes from the field or from the class.
   */
  @XStreamAlias("pa:SignerRules")
  private SignerRules signerRules;

  @XStreamAlias("pa:VerifierRules")
  private VerifierRules verifierRules;

  @SuppressWarnings("rawtypes")
  public SignerAndVerifierRules() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // Trace logging only. Any exception from reflection or logging is swallowed, so
        // construction always completes.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public SignerRules getSignerRules() {
    return signerRules;
  }

  public void setSignerRules(SignerRules signerRules) {
    this.signerRules = signerRules;
  }

  public VerifierRules getVerifierRules() {
    return verifierRules;
  }

  public void setVerifierRules(VerifierRules verifierRules) {
    this.verifierRules = verifierRules;
  }

}
