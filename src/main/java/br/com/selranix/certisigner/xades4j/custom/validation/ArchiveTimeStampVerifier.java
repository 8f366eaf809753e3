/*
 * Accepts an archive time-stamp qualifying property during xades4j verification without checking
 * its content. verify logs the property element's text and hands back a new
 * ArchiveTimeStampProperty, so any element routed to this verifier passes.
 */
package br.com.selranix.certisigner.xades4j.custom.validation;

import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.custom.properties.ArchiveTimeStampProperty;
import br.com.selranix.certisigner.xades4j.custom.providers.CustomTimeStampVerificationProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.QualifyingProperty;
import xades4j.properties.data.GenericDOMData;
import xades4j.verification.InvalidPropertyException;
import xades4j.verification.QualifyingPropertyVerificationContext;
import xades4j.verification.QualifyingPropertyVerifier;

public class ArchiveTimeStampVerifier implements QualifyingPropertyVerifier<GenericDOMData> {

    /**
     * The logger is named after CustomTimeStampVerificationProvider, so this class's messages
     * appear under that logger's category.
     */
    private static Logger logger = LoggerFactory.getLogger(CustomTimeStampVerificationProvider.class);

	@Override
	public QualifyingProperty verify(GenericDOMData data,
			QualifyingPropertyVerificationContext context)
			throws InvalidPropertyException {
		logger.info(data.getPropertyElement().getTextContent());
		
		return new ArchiveTimeStampProperty();
	}


    public ArchiveTimeStampVerifier() {
        super();
        // The constructor's parameter types are logged only at trace level, found through an
        // anonymous class's enclosing constructor; any exception there is swallowed so logging
        // cannot stop construction.
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
