package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a signature. This is also the basis for extension
 * implementation of other formats as CAdES or XMLDsig. Acting as a super class,
 * all signatures formats extend this class-based,
 */
public abstract class Signature {
  /**
   * Logger.
   */
  private static Logger log = LoggerFactory.getLogger(Signature.class);


  /** Indicates if it is Internal, External or Enveloped signature. */
  private SignatureLocation signatureLocation = null;

  /** Short description. */
  private String shortDescriptionEnUS = null;

  /** Short description. */
  private String shortDescriptionPtBr = null;

  /**
   * Indicates whether the signature has a policy associated
   */
  protected boolean hasPolicy = false;

  /**
   * Constructor.
   */
  Signature(String shortDescriptionEnUS, String shortDescriptionPtBr, SignatureLocation signatureLocation) {
    if ( log.isTraceEnabled() ) {
      try {
        // Trace logging is best-effort: reflection errors are ignored so a logging problem never
        // prevents building a signature.
        Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
      } catch (Exception e) {
        //NOOP
      }
    }
    // Descriptions and location are fixed at construction; there are no setters, so subclasses
    // must pass final values to super.
    this.shortDescriptionEnUS = shortDescriptionEnUS;
    this.shortDescriptionPtBr = shortDescriptionPtBr;
    this.signatureLocation = signatureLocation;
  }

  /**
   * Returns a short description in Portuguese.
   * @return Short Descripion
   */
  public String getShortDescriptionPtBr() {
    return shortDescriptionPtBr;
  }

  /**
   * Returns a short description in English.
   * @return Short Description
   */
  public String getShortDescriptionEnUS() {
    return shortDescriptionEnUS;
  }

  /**
   * Returns true if signature has a policy.
   *
   * @return has policy or not.
   */
  public boolean hasPolicy(){
    // Subclasses set the protected flag directly; it stays false unless a subclass changes it.
    return hasPolicy;
  }

  /**
   * Returns the signature internal, external or enveloped.
   * @return The signature Location.
   */
  public SignatureLocation getSignatureLocation(){
    return signatureLocation;
  }

  /**
   * This method seeks to verify the integrity of the signature of the document,
   * given the signature and the original document previously signed.
   *
   * @param location Storage location of generated signature.
   * @param originalLocation Storage location of the original document previously signed.
   * @return Object containing information about the signature validation.
   * @throws SignerException Exception in the process of signature authentication.
   */
  public ResultSignatureValidation verifyAnySignature(String location, String originalLocation)
      throws SignerException {
    // All verifyAnySignature overloads delegate to CadesVerifier regardless of the subclass, so an
    // XMLDsig subclass still verifies through the CAdES path here.
    return CadesVerifier.verifyAnySignature(location, originalLocation);
  }

  /**
   * This method seeks to verify the integrity of the signature of the document.
   *
   * @param location Storage location of generated signature.
   * @return Objects containing information about the signature validation.
   * @throws SignerException Exception in the process of signature authentication.
   */
  public ResultSignatureValidation verifyAnySignature(String location) throws SignerException {
    // Single-argument form, for signatures that carry their content, with no separate original
    // document supplied.
    return CadesVerifier.verifyAnySignature(location);
  }

  /**
   * This method seeks to verify the integrity of the signature of the document,
   * given the signed content and the original document previously signed.
   *
   * @param signedContent Document containing the signature.
   * @param content Original document previously signed.
   * @return Object containing information about the signature validation.
   * @throws SignerException Exception in the process of signature authentication.
   */
  public ResultSignatureValidation verifyAnySignature(byte[] signedContent, byte[] content)
      throws SignerException {
    // Byte-array variant of the detached check: signedContent holds the signature and content the
    // original data.
    return CadesVerifier.verifyAnySignature(signedContent, content);
  }

  /**
   * This method seeks to verify the integrity of the signature of the document.
   *
   * @param signedContent Document containing the signature.
   * @return Object containing information about the signature validation.
   * @throws SignerException Exception in the process of signature authentication.
   */
  public ResultSignatureValidation verifyAnySignature(byte[] signedContent)
      throws SignerException {
    // Byte-array variant for signatures that carry their content.
    return CadesVerifier.verifyAnySignature(signedContent);
  }

  /**
   * This method signs the required document.
   *
   * @param cert Certificate to be used in the signature.
   * @param documentToBeSignedLocation Document to be signed.
   * @param storeTheEnvelopeLocation Location where the signed result is stored.
   *
   * @return Object containing information about the generated signature.
   * @throws SignerException Exception in document signing.
   */
  public abstract ResultSignatureGeneration signDocument(final Certificate cert,
      String documentToBeSignedLocation, String storeTheEnvelopeLocation) throws SignerException;

}
