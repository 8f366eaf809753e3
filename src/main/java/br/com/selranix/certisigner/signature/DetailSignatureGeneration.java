/*
 * Holds the detail of a generated signature, adding no state of its own to DetailSignatureBase
 * beyond trace logging in its package-private constructor.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generated Signature Detail
 */
public final class DetailSignatureGeneration extends DetailSignatureBase 
{
	private static Logger logger = LoggerFactory.getLogger(DetailSignatureGeneration.class);

	/**
	 * Creates an instance and initializes it
	 */
	DetailSignatureGeneration() 
	{
		super();

		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			// Any exception while logging is ignored so construction still succeeds.
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}
}
