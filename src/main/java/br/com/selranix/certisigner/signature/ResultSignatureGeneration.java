/*
 * Result type returned by Pdf's signing methods, with all state in AbstractSignatureResult. When a
 * file fails to sign, Pdf.signFiles fills a fresh instance through its setters and marks it
 * invalid.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultSignatureGeneration extends AbstractSignatureResult implements ResultSignatureInterface {
    private static Logger logger = LoggerFactory.getLogger(ResultSignatureGeneration.class);

    ResultSignatureGeneration() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
