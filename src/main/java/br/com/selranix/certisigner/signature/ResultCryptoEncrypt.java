/*
 * Defines a crypto result kind whose state and accessors all come from AbstractCryptoResult; it
 * adds only a package-private constructor whose trace logging ignores any reflection failure.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultCryptoEncrypt extends AbstractCryptoResult  {
    private static Logger logger = LoggerFactory.getLogger(ResultCryptoEncrypt.class);

    ResultCryptoEncrypt() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
