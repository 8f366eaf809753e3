/*
 * Concrete detached variant of the XML-DSig signature. It fixes the English and Portuguese short
 * descriptions and the DETACHED location, and inherits signing, verification and extraction
 * unchanged from XmlDSig.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.interfaces.signature.generation.XmlDSigDetachedGenerationInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura XmlDSig Detached. Esta classe implementa XmlDSigDetached.
 * 
 */
public final class XmlDSigDetached extends XmlDSig implements XmlDSigDetachedGenerationInterface, XmlDSigValidationInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XmlDSigDetached.class);

  /**
   * Construtor Default.
   */
  XmlDSigDetached() {
    // These descriptions and the DETACHED location are handed to Signature, where the generator
    // reads them when producing the signature.
    super("Basic XmlDSig Signature",
          "Assinatura XmlDSig Básica",
          SignatureLocation.DETACHED);

    if (logger.isTraceEnabled()) {
      try {
        Utilities.printLogConstructor(logger, new Object() {
        }.getClass().getEnclosingConstructor().getParameterTypes());
      } catch (Exception e) {
        // OK
      }
    }

  }

}
