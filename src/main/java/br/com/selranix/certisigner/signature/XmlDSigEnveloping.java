package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.interfaces.signature.generation.XmlDSigEnvelopingGenerationInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura XmlDSig Enveloping. Esta classe implementa XmlDSigEnveloping.
 * 
 */
public final class XmlDSigEnveloping extends XmlDSig implements XmlDSigEnvelopingGenerationInterface, XmlDSigValidationInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XmlDSigEnveloping.class);

  /**
   * Construtor Default.
   */
  XmlDSigEnveloping() {
    // Only the descriptions and the ENVELOPING location set this type apart; signing and validation
    // come from XmlDSig.
    super("XmlDSig Enveloping Signature",
          "Assinatura XmlDSig Enveloping",
          SignatureLocation.ENVELOPING);

    // Trace logging is best-effort; any reflection failure is ignored so construction always
    // succeeds.
    if (logger.isTraceEnabled()) {
      try {
        // The anonymous class reports this constructor as its enclosing one, so its parameter
        // types, none here, are what gets logged.
        Utilities.printLogConstructor(logger, new Object() {
        }.getClass().getEnclosingConstructor().getParameterTypes());
      } catch (Exception e) {
        // OK
      }
    }

  }

}
