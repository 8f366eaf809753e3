/*
 * Holds the detail of a decrypted file: the addressee certificates are kept in a list owned by
 * this class, while validity, qualified and disqualified certificates and error messages come from
 * AbstractCryptoDetail. Its constructor is package-private and the class is final, so instances
 * are created inside this package.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypted File (Cryptographic Process)
 */
public final class DetailCryptoDecrypt extends AbstractCryptoDetail implements DetailCryptoInterface
{
	private static Logger logger = LoggerFactory.getLogger(DetailCryptoDecrypt.class);

	/* (non-Javadoc)
	 * @see br.com.selranix.certisigner.signature.DetailCryptoInterface#getAddressesCertificates()
	 */
	@Override
	public final List<QualificationCertificate> getAddressesCertificates() 
	{
		// Returns the live list, not a copy, so additions through this getter or
		// addAddressesCertificates change this detail; the field is never reassigned, so it is
		// never null.
		return addressesCertificates;
	}
	
	/** Addressees certificates */
	private List<QualificationCertificate> addressesCertificates = new ArrayList<QualificationCertificate>();
	
	/**
	 * Add address
	 * @param qualificationCertificate Address
	 */
	public final void addAddressesCertificates(QualificationCertificate qualificationCertificate)
	{
		// Appends through the getter to the same list; the ArrayList accepts null and duplicate
		// entries without checks.
		this.getAddressesCertificates().add(qualificationCertificate);
	}
	
	/**
	 * Creates an instance and initializes it
	 */
	DetailCryptoDecrypt() 
	{
		super();

		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			// Trace logging is wrapped in a catch-all so a failure while logging can never
    			// stop construction.
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}
}
