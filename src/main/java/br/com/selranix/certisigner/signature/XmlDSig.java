/*
 * Abstract base for the XML-DSig signature types, with each operation handed to a helper. Signing
 * builds an XmlDSigGeneration from the certificate's repository and passes this object, so the
 * generator can read the subtype's description and signature location. Verification and content
 * extraction each create a fresh XmlDSigValidation, so nothing is carried between calls.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.generation.XmlDSigGenerationInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura XmlDSig. Esta classe implementa XmlDSig.
 * 
 */
public abstract class XmlDSig extends Signature implements XmlDSigGenerationInterface, XmlDSigValidationInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XmlDSig.class);

  /**
   * Construtor Default.
   * 
   * @param shortDescriptionEnUS
   *          Descrição do tipo de assinatura em inglês.
   * @param shortDescriptionPtBr
   *          Descrição do tipo de assinatura em português.
   * @param signatureLocation
   *          Localização da assinatura no documento. Pode ser paralela (DETACHED), inserida (ENVELOPED) ou inserindo (ENVELOPING).
   */
  XmlDSig(final String shortDescriptionEnUS, final String shortDescriptionPtBr, final SignatureLocation signatureLocation) {
    super(shortDescriptionEnUS, shortDescriptionPtBr, signatureLocation);

    // Trace logging reads the constructor's parameter types through an anonymous class; any
    // reflection failure is swallowed so logging can never stop construction.
    if (logger.isTraceEnabled()) {
      try {
        Utilities.printLogConstructor(logger, new Object() {
        }.getClass().getEnclosingConstructor().getParameterTypes());
      } catch (Exception e) {
        // OK
      }
    }
  }

  @Override
  public ResultSignatureGeneration signDocument(final Certificate certificate, final String filePath, final String outputPath)
      throws SignerException {

    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {
      }.getClass().getEnclosingMethod());
    }

    // The certificate wrapper supplies both the repository for the generator and the actual
    // certificate used to sign.
    return (new XmlDSigGeneration(certificate.getRepositoryInterface())).sign(this, filePath, outputPath, certificate.getCertificate());
  }

  @Override
  public ResultSignatureValidation verifySignature(final String filePath) throws SignerException {

    if (logger.isTraceEnabled()) {
      Utilities.printLogMethod(logger, new Object() {
      }.getClass().getEnclosingMethod());
    }

    // The validator is built without a repository, unlike the fiscal-document validator, and is
    // discarded after this call.
    return (new XmlDSigValidation()).verifySignature(filePath);
  }

  @Override
  public ResultSignatureValidation verifySignature(final byte[] binaries) throws SignerException {

    return (new XmlDSigValidation()).verifySignature(binaries);
  }

  @Override
  public byte[] extractContent(final byte[] binaries) throws SignerException {

    // Extraction also uses a throwaway validator, so the same instance can be called repeatedly
    // with no state left over.
    return (new XmlDSigValidation()).extractContent(binaries);
  }
}
