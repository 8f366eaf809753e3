/*
 * Defines a final PDF signature kind that inherits every signing and verifying method of Pdf
 * unchanged and only supplies its own name, description and detached location; its package-private
 * constructor restricts creation to this package.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfSigQ extends Pdf {
    private static Logger logger = LoggerFactory.getLogger(PdfSigQ.class);

    PdfSigQ() {
        super("Pdf SigQ Signature", "Assinatura PDF SigQ", SignatureLocation.DETACHED);

        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }

    }
}
