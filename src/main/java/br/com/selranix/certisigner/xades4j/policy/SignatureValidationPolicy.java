/*
 * Binds pa:SignatureValidationPolicy, which gathers a policy's signing period, common rules and
 * commitment rules as three child elements. The constructor creates none of them, so each stays
 * null, and is left out of written XML, until it is set or read from input. SignPolicyInfo holds
 * one of these.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignatureValidationPolicy")
public final class SignatureValidationPolicy {

  private static Logger logger = LoggerFactory.getLogger(SignatureValidationPolicy.class);

  @XStreamAlias("pa:SigningPeriod")
  private SigningPeriod signingPeriod;

  @XStreamAlias("pa:CommonRules")
  private CommonRules commonRules;

  @XStreamAlias("pa:CommitmentRules")
  private CommitmentRules commitmentRules;

  @SuppressWarnings("rawtypes")
  public SignatureValidationPolicy() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // The enclosing constructor of this anonymous class is this no-arg constructor, so an
        // empty parameter-type array is logged. Any failure is swallowed.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public final SigningPeriod getSigningPeriod() {
    return signingPeriod;
  }

  public final void setSigningPeriod(SigningPeriod signingPeriod) {
    this.signingPeriod = signingPeriod;
  }

  public final CommonRules getCommonRules() {
    return commonRules;
  }

  public final void setCommonRules(CommonRules commonRules) {
    this.commonRules = commonRules;
  }

  public final CommitmentRules getCommitmentRules() {
    return commitmentRules;
  }

  public final void setCommitmentRules(CommitmentRules commitmentRules) {
    this.commitmentRules = commitmentRules;
  }
}
