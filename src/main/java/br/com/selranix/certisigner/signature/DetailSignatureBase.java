/*
 * Holds what was read from one signature during validation: signer and counter-signer
 * certificates, signing time, policy, commitment type, algorithms, the raw signature value and its
 * hash, and a timestamp result. Package-private final setters fill it in, and public getters
 * expose it. The value and hash getters render bytes as hex, unsigned decimal or Base64, and fall
 * back to a localized "not available" text when the bytes are null or empty. Validity is inherited
 * state that starts from the constructor argument and is forced to false by addErrorMessage or by
 * a failed certificate validation. toString builds an XML-like summary of the fields that are set.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.misc.BaseConvertion;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class DetailSignatureBase
  extends AbstractSignatureDetail
  implements DetailSignatureInterface
{
  private static Logger logger = LoggerFactory.getLogger(DetailSignatureBase.class);
  protected Date signingTime;
  protected CertificateInformation signerCertificate;
  /**
   * Starts as an empty list so toString's isEmpty check and addCounterSignerCertificate never meet
   * null.
   */
  protected List<CertificateInformation> counterSignersCertificates = new ArrayList<>();
  protected byte[] signatureValue;
  /**
   * Set only through setSignatureValueHash; nothing in this class derives it from signatureValue.
   */
  protected byte[] signatureValueHash;
  protected String policyId;
  protected String policyIdDescription;
  protected String signerDepartment;
  protected CertificateInformation counterSignerInformation;
  protected String optionalInformation;
  protected String additionalInformation;
  protected String commitmentType;
  protected String encryptionAlgorithm;
  protected String dataDigestAlgorithm;
  /**
   * Stays null until setResultTimeStamp is called.
   */
  protected ResultTimeStamp resultTimeStamp;
  protected String taxDocumentId;
  
  @Override
  public ResultTimeStamp getResultTimeStamp()
  {
    return this.resultTimeStamp;
  }
  
  /**
   * These setters are final and package-private, so subclasses cannot override them and only this
   * package can fill the detail.
   */
  final void setResultTimeStamp(ResultTimeStamp resultTimeStamp)
  {
    this.resultTimeStamp = resultTimeStamp;
  }
  
  /**
   * Leaves every field of this class null except the counter-signer list, and leaves validity as
   * the superclass initializes it.
   */
  public DetailSignatureBase()
  {
    if (logger.isTraceEnabled()) {
      try
      {
        // The anonymous subclass exposes the enclosing constructor so its parameter types can be
        // logged; any reflective failure is swallowed so tracing never stops construction.
        Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * valid is only a starting value: a later addErrorMessage, or setSignerCertificate with a failed
   * result, can turn it false, but nothing here turns it back to true.
   */
  public DetailSignatureBase(CertificateInformation signerCertificate, String policyId, Date signingTime, boolean valid)
  {
    if (logger.isTraceEnabled()) {
      try
      {
        Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
      }
      catch (Exception e) {}
    }
    this.valid = valid;
    this.signerCertificate = signerCertificate;
    this.policyId = policyId;
    this.signingTime = signingTime;
  }
  
  /**
   * Any recorded error marks the whole signature invalid; messages accumulate in insertion order,
   * and duplicates are kept.
   */
  final void addErrorMessage(ErrorMessage errorMessage)
  {
    this.valid = false;
    this.errorMessages.add(errorMessage);
  }
  
  @Override
  public List<CertificateInformation> getCounterSignersCertificates()
  {
    // Returns the internal list itself, not a copy, so a caller sees later additions and its own
    // changes reach this object.
    return this.counterSignersCertificates;
  }
  
  final void addCounterSignerCertificate(CertificateInformation certificateInformation)
  {
    // Appends without checking for null or duplicates.
    this.counterSignersCertificates.add(certificateInformation);
  }
  
  @Override
  public byte[] getSignatureValue()
  {
    return this.signatureValue;
  }
  
  final void setSignatureValue(byte[] signatureValue)
  {
    this.signatureValue = signatureValue;
  }
  
  public String getSignerDepartment()
  {
    return this.signerDepartment;
  }
  
  final void setSignerDepartment(String signerDepartment)
  {
    this.signerDepartment = signerDepartment;
  }
  
  /** Keeps the last counter signer processed. */
  final void setCounterSignerInformation(CertificateInformation counterSignerInformation)
  {
    this.counterSignerInformation = counterSignerInformation;
  }
  
  final void setOptionalInformation(String optionalInformation)
  {
    this.optionalInformation = optionalInformation;
  }
  
  final void setAdditionalInformation(String additionalInformation)
  {
    this.additionalInformation = additionalInformation;
  }
  
  @Override
  public String getCommitmentType()
  {
    return this.commitmentType;
  }
  
  final void setCommitmentType(String commitmentType)
  {
    this.commitmentType = commitmentType;
  }
  
  @Override
  public Date getSigningTime()
  {
    return this.signingTime;
  }
  
  @Override
  public String getSigningTimeStr()
  {
    return DateUtil.getDateDDsMMsYYYYsHHsMMsSS(this.signingTime);
  }
  
  final void setSigningTime(Date signingTime)
  {
    this.signingTime = signingTime;
  }
  
  @Override
  public CertificateInformation getSignerCertificate()
  {
    return this.signerCertificate;
  }
  
  /**
   * Stores the certificate even when validation failed. If the result is not ok, it marks the
   * detail invalid and turns each code/description pair into an ErrorMessage. Pairs are matched by
   * index, so the description array must be at least as long as the code array, and each code must
   * parse as an int or parseInt throws NumberFormatException. Example: codes "3" and "7" with two
   * descriptions add two messages, with codes 3 and 7.
   */
  final void setSignerCertificate(CertificateInformation signerCertificate, ResultCertificateValidation resultCertificateValidation)
  {
    this.signerCertificate = signerCertificate;
    if (!resultCertificateValidation.isOk())
    {
      setValid(false);
      for (int i = 0; i < resultCertificateValidation.getErrorCode().length; i++) {
        addErrorMessage(new ErrorMessage(Integer.valueOf(Integer.parseInt(resultCertificateValidation.getErrorCode()[i])), resultCertificateValidation.getErrorDescription()[i]));
      }
    }
  }
  
  /**
   * This overload has no validation result, so it stores the certificate and leaves validity and
   * error messages untouched.
   */
  final void setSignerCertificate(CertificateInformation signerCertificate)
  {
    this.signerCertificate = signerCertificate;
  }
  
  @Override
  public String getPolicyId()
  {
    return this.policyId;
  }
  
  final void setPolicyId(String policyId)
  {
    this.policyId = policyId;
  }
  
  @Override
  public boolean hasPolicy()
  {
    boolean has = false;
    // Both null and the empty string count as no policy; an id made only of spaces still counts as
    // a policy.
    if ((this.policyId != null) && (!"".equals(this.policyId))) {
      has = true;
    }
    return has;
  }
  
  @Override
  public String getSignatureValueHex()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueHexStr = null;
    // A null or zero-length value falls through to the localized placeholder rather than yielding
    // an empty string.
    if ((this.signatureValue != null) && (this.signatureValue.length > 0)) {
      signatureValueHexStr = BaseConvertion.toHex(this.signatureValue);
    }
    if (signatureValueHexStr == null) {
      signatureValueHexStr = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueHexStr;
  }
  
  @Override
  public String getSignatureValueDecimal()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueDecStr = null;
    if ((this.signatureValue != null) && (this.signatureValue.length > 0)) {
      // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a high first byte never
      // makes the result negative: {0x01, 0x00} gives "256", and {0xFF} gives "255" rather than
      // "-1".
      signatureValueDecStr = new BigInteger(1, this.signatureValue).toString();
    }
    if (signatureValueDecStr == null) {
      signatureValueDecStr = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueDecStr;
  }
  
  @Override
  public String getSignatureValueBase64()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueBase64Str = null;
    // Uses the same emptiness check and placeholder fallback as the hex and decimal forms.
    if ((this.signatureValue != null) && (this.signatureValue.length > 0)) {
      signatureValueBase64Str = Base64.encodeBase64String(this.signatureValue);
    }
    if (signatureValueBase64Str == null) {
      signatureValueBase64Str = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueBase64Str;
  }
  
  @Override
  public String getPolicyIdDescription()
  {
    return this.policyIdDescription;
  }
  
  final void setPolicyIdDescription(String policyIdDescription)
  {
    this.policyIdDescription = policyIdDescription;
  }
  
  @Override
  public String getEncryptionAlgorithm()
  {
    return this.encryptionAlgorithm;
  }
  
  final void setEncryptionAlgorithm(String encryptionAlgorithm)
  {
    this.encryptionAlgorithm = encryptionAlgorithm;
  }
  
  @Override
  public String getDataDigestAlgorithm()
  {
    return this.dataDigestAlgorithm;
  }
  
  final void setDataDigestAlgorithm(String dataDigestAlgorithm)
  {
    this.dataDigestAlgorithm = dataDigestAlgorithm;
  }
  
  public byte[] getSignatureValueHash()
  {
    return this.signatureValueHash;
  }
  
  @Override
  public String getSignatureValueHashBase64()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueHashBase64Str = null;
    // The three hash getters mirror the signature-value getters but read signatureValueHash.
    if ((this.signatureValueHash != null) && (this.signatureValueHash.length > 0)) {
      signatureValueHashBase64Str = Base64.encodeBase64String(this.signatureValueHash);
    }
    if (signatureValueHashBase64Str == null) {
      signatureValueHashBase64Str = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueHashBase64Str;
  }
  
  @Override
  public String getSignatureValueHashHex()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueHashHexStr = null;
    if ((this.signatureValueHash != null) && (this.signatureValueHash.length > 0)) {
      signatureValueHashHexStr = BaseConvertion.toHex(this.signatureValueHash);
    }
    if (signatureValueHashHexStr == null) {
      signatureValueHashHexStr = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueHashHexStr;
  }
  
  @Override
  public String getSignatureValueHashDec()
  {
    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
    }
    String signatureValueHashDecStr = null;
    if ((this.signatureValueHash != null) && (this.signatureValueHash.length > 0)) {
      // Unsigned read, as in getSignatureValueDecimal, so {0xFF} yields "255".
      signatureValueHashDecStr = new BigInteger(1, this.signatureValueHash).toString();
    }
    if (signatureValueHashDecStr == null) {
      signatureValueHashDecStr = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
    }
    return signatureValueHashDecStr;
  }
  
  final void setSignatureValueHash(byte[] signatureValueHash)
  {
    this.signatureValueHash = signatureValueHash;
  }
  
  @Override
  public String toString()
  {
    // Elements are joined without newlines, each prefixed by four spaces, and values are not
    // XML-escaped; certificates and lists are printed with their own toString output.
    StringBuilder strXml = new StringBuilder("");
    strXml.append("<SignatureValidationDetail>");
    // valid is always written; every other element appears only when its field is set, and empty
    // lists are left out.
    strXml.append("    <valid>" + this.valid + "</valid>");
    if (this.signingTime != null) {
      strXml.append("    <signingTime>" + this.signingTime + "</signingTime>");
    }
    if (this.signerCertificate != null) {
      strXml.append("    <signerCertificate>" + this.signerCertificate + "</signerCertificate>");
    }
    if (!this.counterSignersCertificates.isEmpty()) {
      strXml.append("    <counterSignersCertificates>" + this.counterSignersCertificates + "</counterSignersCertificates>");
    }
    if (!this.errorMessages.isEmpty()) {
      strXml.append("    <validationErrors>" + this.errorMessages + "</validationErrors>");
    }
    if (this.signatureValue != null) {
      // The signatureHash element carries the Base64 of signatureValue; signatureValueHash itself
      // is not printed.
      strXml.append("    <signatureHash>" + getSignatureValueBase64() + "</signatureHash>");
    }
    if (this.policyId != null) {
      strXml.append("    <policyId>" + this.policyId + "</policyId>");
    }
    if (this.signerDepartment != null) {
      strXml.append("    <signerDepartment>" + this.signerDepartment + "</signerDepartment>");
    }
    if (this.commitmentType != null) {
      strXml.append("    <commitmentType>" + this.commitmentType + "</commitmentType>");
    }
    strXml.append("</SignatureValidationDetail>");
    return strXml.toString();
  }
  
  @Override
  public String getTaxDocumentId()
  {
    return this.taxDocumentId;
  }
  
  /**
   * Public, unlike the package-private final setters above, so code outside this package can set
   * it and subclasses can override it.
   */
  public void setTaxDocumentId(String taxDocumentId)
  {
    this.taxDocumentId = taxDocumentId;
  }
}
