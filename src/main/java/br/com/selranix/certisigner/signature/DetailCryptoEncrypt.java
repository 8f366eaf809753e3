/*
 * Holds the detail of an encrypted file, where the addressees are the certificates the base class
 * records as qualified.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.util.Utilities;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DetailCryptoEncrypt extends AbstractCryptoDetail implements DetailCryptoInterface
{
	private static Logger logger = LoggerFactory.getLogger(DetailCryptoEncrypt.class);

	/* (non-Javadoc)
	 * @see br.com.selranix.certisigner.signature.DetailCryptoInterface#getAddressesCertificates()
	 */
	@Override
	public final List<QualificationCertificate> getAddressesCertificates() 
	{
		// Addressees are not stored separately: this returns whatever getQualifiedCertificates
		// returns, so both views always agree.
		return this.getQualifiedCertificates();
	}
	
	/**
	 * Creates an instance and initializes it
	 */
	DetailCryptoEncrypt() 
	{
		super();

		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			// Logging failures are swallowed so they cannot break construction.
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}
}
