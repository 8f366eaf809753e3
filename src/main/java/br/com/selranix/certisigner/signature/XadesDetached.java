package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.XmlDSigDetachedGenerationInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura XadesDetached. Esta classe implementa Xades.
 * 
 */
public final class XadesDetached extends Xades implements PolicySignatureInterface, XmlDSigDetachedGenerationInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XadesDetached.class);

  /**
   * Construtor Default.
   */
  XadesDetached() {
    // The location fixes the XAdES form; this class only chooses DETACHED.
    super(SignatureLocation.DETACHED);

    // Trace logging of the constructor is best-effort; any reflection failure is ignored so
    // construction is never affected.
    if (logger.isTraceEnabled()) {
      try {
        Utilities.printLogConstructor(logger, new Object() {
        }.getClass().getEnclosingConstructor().getParameterTypes());
      } catch (Exception e) {
        // OK
      }
    }

  }

  /**
   * Construtor para utilização na assinatura Xades.
   * 
   * @param qualifier
   *          Objeto de contém as informações sobre as políticas de assinatura.
   */
  XadesDetached(final PolicyQualifier qualifier) {
    // Same as the default constructor, plus the policy qualifier used to build the signature
    // policy data.
    super(qualifier, SignatureLocation.DETACHED);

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
