/*
 * Hands out one shared factory that wraps a signature policy XML source, given as a stream or a
 * byte array, with its qualifier version in a new SignaturePolicyFile. No parsing happens here;
 * the XML is read only when the caller calls getPolicyFile on the returned object.
 */
package br.com.selranix.certisigner.policies;

import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.util.Utilities;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturePolicyFactory {

	
	private static Logger logger = LoggerFactory.getLogger(SignaturePolicyFactory.class);
	
	private SignaturePolicyFactory()
	{
		// The labeled block is left with break unless trace logging is on, so the reflective
		// lookup of the constructor's parameter types runs only at trace level; any reflection
		// failure is ignored.
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			try
			{
				Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
			}
			catch (Exception e) { }
		}
	}

	/**
	 * volatile makes the object built inside the synchronized block visible to threads that read
	 * instance without taking the lock.
	 */
	private static volatile SignaturePolicyFactory instance = null;

	public static SignaturePolicyFactory getInstance() {
		
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		if (instance == null) {
			synchronized (SignaturePolicyFactory.class) {
				if (instance == null) {
					// if instance is null, initialize
					instance = new SignaturePolicyFactory();
				}

			}
		}
		return instance;
	}

	public final SignaturePolicyFile getFile(PolicyQualifierVersion policyQualifierVersion, InputStream paIs)
	{		
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
		}
		// Each call returns a new, unparsed SignaturePolicyFile; nothing is cached per version.
		return new SignaturePolicyFile(paIs, policyQualifierVersion);
		
	}
	
	public final SignaturePolicyFile getFile(PolicyQualifierVersion policyQualifierVersion, byte[] fileByte)
	{		
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
		}
		return new SignaturePolicyFile(fileByte, policyQualifierVersion);
		
	}
	
	
}
