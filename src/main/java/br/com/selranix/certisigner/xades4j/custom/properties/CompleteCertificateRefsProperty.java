package br.com.selranix.certisigner.xades4j.custom.properties;

import br.com.selranix.certisigner.util.Utilities;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.OtherUnsignedSignatureProperty;

/**
 * Unsigned property holding the referenced certificates. The collection is kept by reference and
 * may be empty, but is never null.
 */
public final class CompleteCertificateRefsProperty extends OtherUnsignedSignatureProperty
{
    private static Logger logger = LoggerFactory.getLogger(CompleteCertificateRefsProperty.class);
	/**
	 * Name of the ETSI property.
	 */
	public static final String PROP_NAME = "CompleteCertificateRefs";

	private final Collection<X509Certificate> certificates;

	/**
	 * Creates a new unsigned property with the given certificate references.
	 *
	 * @param certificates
	 * 			The referenced certificates.
	 * @throws NullPointerException if {@code certificates} is {@code null}
	 */
	public CompleteCertificateRefsProperty(Collection<X509Certificate> certificates)
	{
	    // Trace-only reflection. Errors are ignored so that logging can never make construction
	    // fail.
	    if (logger.isTraceEnabled()){
	        try {
	            Utilities.printLogConstructor(logger, new Object() {}.getClass()
	                    .getEnclosingConstructor().getParameterTypes());	            
	        } catch (Exception e) {
	            // Nothing to do
	        }
	        
	    }
		// Rejected here so that getCertificates never returns null.
		if (null == certificates)
		{
			throw new NullPointerException();
		}
		this.certificates = certificates;
	}

    /**
     * @return the referenced certificates
     */
    public final Collection<X509Certificate> getCertificates()
    {
        return this.certificates;
    }

	/**
	 * {@inheritDoc}
	 */
	public final String getName()
	{
		return PROP_NAME;
	}
}
