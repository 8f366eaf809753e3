/*
 * Groups the descriptive part of a signature policy: its identifiers, issue date, issuer name,
 * field of application and the nested validation policy, each written as a pa: child element. The
 * constructor creates only the identifier holder. The other four fields stay null until set, and
 * XStream leaves null fields out of the output. SignaturePolicy creates one of these in its own
 * constructor.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SignPolicyInfo")
public final class SignPolicyInfo {

  private static Logger logger = LoggerFactory.getLogger(SignPolicyInfo.class);

  /**
   * The field alias names the element pa:SignPolicyIdentifier, the same as that class's own alias,
   * and its Identifier list is written inside it.
   */
  @XStreamAlias("pa:SignPolicyIdentifier")
  private SignPolicyIdentifier identifiers;

  /**
   * The date is kept as a raw string. No date parsing or format check happens here.
   */
  @XStreamAlias("pa:DateOfIssue")
  private String dateOfIssue;

  @XStreamAlias("pa:PolicyIssuerName")
  private String policyIssuerName;

  @XStreamAlias("pa:FieldOfApplication")
  private String fieldOfApplication;

  /**
   * Left null by the constructor, so callers must set a SignatureValidationPolicy before they read
   * its rules through this object.
   */
  @XStreamAlias("pa:SignatureValidationPolicy")
  private SignatureValidationPolicy signatureValidationPolicy;

  @SuppressWarnings("rawtypes")
  public SignPolicyInfo() {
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
    // Gives callers a ready holder with an empty list, so
    // getIdentifiers().getIdentifiers().add(...) works on a new object.
    this.identifiers = new SignPolicyIdentifier();
  }

  public final SignPolicyIdentifier getIdentifiers() {
    return identifiers;
  }

  public final void setIdentifiers(SignPolicyIdentifier identifiers) {
    this.identifiers = identifiers;
  }

  public final String getDateOfIssue() {
    return dateOfIssue;
  }

  public final void setDateOfIssue(String dateOfIssue) {
    this.dateOfIssue = dateOfIssue;
  }

  public final String getPolicyIssuerName() {
    return policyIssuerName;
  }

  public final void setPolicyIssuerName(String policyIssuerName) {
    this.policyIssuerName = policyIssuerName;
  }

  public final String getFieldOfApplication() {
    return fieldOfApplication;
  }

  public final void setFieldOfApplication(String fieldOfApplication) {
    this.fieldOfApplication = fieldOfApplication;
  }

  public final SignatureValidationPolicy getSignatureValidationPolicy() {
    return signatureValidationPolicy;
  }

  public final void setSignatureValidationPolicy(SignatureValidationPolicy signatureValidationPolicy) {
    this.signatureValidationPolicy = signatureValidationPolicy;
  }
}
