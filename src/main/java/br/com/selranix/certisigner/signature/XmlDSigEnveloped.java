package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.interfaces.signature.generation.XmlDSigEnvelopedGenerationInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura XmlDSig Enveloped. Esta classe implementa XmlDSigEnveloped.
 * 
 */
public final class XmlDSigEnveloped extends XmlDSig implements XmlDSigEnvelopedGenerationInterface, XmlDSigValidationInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XmlDSigEnveloped.class);

  /**
   * Construtor Default.
   */
  XmlDSigEnveloped() {
    // Only the descriptions and the ENVELOPED location set this type apart; signing and validation
    // come from XmlDSig.
    super("XmlDSig Enveloped Signature",
          "Assinatura XmlDSig Enveloped",
          SignatureLocation.ENVELOPED);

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
