/*
 * Holds the detail of a validated signature, exposing DetailSignatureBase through
 * DetailSignatureInterface and adding only trace logging.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validated Signature Detail
 */
public final class DetailSignatureValidation extends DetailSignatureBase implements DetailSignatureInterface 
{
	private static Logger logger = LoggerFactory.getLogger(DetailSignatureValidation.class);

	/**
	 * Creates an instance and initializes it
	 */
	DetailSignatureValidation() 
	{
		super();

		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			// Exceptions from trace logging are ignored so construction is unaffected.
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}
}
