/*
 * Binds pa:SigningCertTrustCondition, which joins the signer's trust trees and its revocation
 * requirements as two child elements. Both are null until set.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("pa:SigningCertTrustCondition")
public final class SigningCertTrustCondition {

  private static Logger logger = LoggerFactory.getLogger(SigningCertTrustCondition.class);

  /**
   * SignerTrustTrees holds the CertificateTrustPoint list, and SignerRevReq holds the pa:CACerts
   * and pa:EndRevReq children, so both parts of the condition are reached through this object.
   */
  @XStreamAlias("pa:SignerTrustTrees")
  private SignerTrustTrees signerTrustTrees;

  @XStreamAlias("pa:SignerRevReq")
  private SignerRevReq signerRevReq;

  @SuppressWarnings("rawtypes")
  public SigningCertTrustCondition() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        // Trace logging only. Any exception is swallowed, so construction never fails because of
        // it.
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public final SignerTrustTrees getSignerTrustTrees() {
    return signerTrustTrees;
  }

  public final void setSignerTrustTrees(SignerTrustTrees signerTrustTrees) {
    this.signerTrustTrees = signerTrustTrees;
  }

  public final SignerRevReq getSignerRevReq() {
    return signerRevReq;
  }

  public final void setSignerRevReq(SignerRevReq signerRevReq) {
    this.signerRevReq = signerRevReq;
  }
}
