/*
 * Result type returned by Pdf's verifySignature methods through SignatureValidator. It adds only a
 * package-private constructor, so instances come from this package, and that constructor's trace
 * logging ignores any reflection failure.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultSignatureValidation extends AbstractSignatureResult implements ResultSignatureInterface {
    private static Logger logger = LoggerFactory.getLogger(ResultSignatureValidation.class);

    ResultSignatureValidation() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
