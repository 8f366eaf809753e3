package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinatura Xades Enveloped. Esta classe implementa Xades.
 * 
 */
public final class XadesEnveloped extends Xades implements PolicySignatureInterface {

  /**
   * Logger for this class.
   */
  private static Logger logger = LoggerFactory.getLogger(XadesEnveloped.class);

  /**
   * Construtor Default.
   */
  XadesEnveloped() {
    // The location fixes the XAdES form; this class only chooses ENVELOPED.
    super(SignatureLocation.ENVELOPED);

    // Trace logging is best-effort; any reflection failure is ignored so construction always
    // succeeds.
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
  XadesEnveloped(final PolicyQualifier qualifier) {
    // Same as the default constructor, plus the policy qualifier for the signature policy data.
    super(qualifier, SignatureLocation.ENVELOPED);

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
