package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.PolicyQualifierCms;
import br.com.selranix.certisigner.bean.PolicyQualifierXmlDSig;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.timestamp.TimeStamp;
import br.com.esec.j128.J128;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Types of cryptographic processing
 */
public final class CryptoProcess 
{
	/**
	 * One logger is shared by the whole class, including the static block that runs before any of
	 * the constants below exist.
	 */
	private static Logger logger = LoggerFactory.getLogger(CryptoProcess.class);
	
	/*
	 * Registers the J128 provider and the license before the types of
	 * cryptographic processing are created
	 */
	static
	{
		// The provider is added only if absent, so loading this class again in another class
		// loader or after a manual registration does not register J128 twice.
		if (Security.getProvider("J128") == null)
			Security.addProvider(new J128());

		// The license is installed only when the repository factory reports it missing; an
		// existing license is left as it is.
		if (RepositoryServiceFactory.isLicenseOK() == false) 
		{
			try 
			{
				RepositoryServiceFactory.addLicense();
			} catch (SignerException e) 
			{
				// When the license cannot be set, the J128 provider is taken out again and the
				// error is only logged, so class loading still completes and every constant below
				// is still created.
				Security.removeProvider("J128");
				// Only the exception message is logged, not the stack trace.
				logger.error("Error setting license: {}", e.getMessage());
			}
		}
	}
	
	/** CADES - CADES Attached - AD - RB (CAdES Basic Electronic Signature) */
	public static final CadesAttached 	    	CAdES_Attached_AD_RB    = new CadesAttached(PolicyQualifierCms.AD_RB);
	/** CADES - CADES Detached - AD - RB (CAdES Basic Electronic Signature) */
	public static final CadesDetached 	    	CAdES_Detached_AD_RB    = new CadesDetached(PolicyQualifierCms.AD_RB);
	/** CADES - CADES Attached - AD - RT (CAdES Life Cycle Electronic Signature - TimeStamp) */
	public static final CadesAttached 	    	CAdES_Attached_AD_RT    = new CadesAttached(PolicyQualifierCms.AD_RT);
	/** CADES - CADES Detached - AD - RT (CAdES Life Cycle Electronic Signature - TimeStamp) */
	public static final CadesDetached 	    	CAdES_Detached_AD_RT    = new CadesDetached(PolicyQualifierCms.AD_RT);
	/** CADES - CADES Attached - AD - RV (CAdES Life Cycle Electronic Signature - Validation Data) */
	public static final CadesAttached 	    	CAdES_Attached_AD_RV    = new CadesAttached(PolicyQualifierCms.AD_RV);
	/** CADES - CADES Detached - AD - RV (CAdES Life Cycle Electronic Signature - Validation Data) */
	public static final CadesDetached 	    	CAdES_Detached_AD_RV    = new CadesDetached(PolicyQualifierCms.AD_RV);
	/** CADES - CADES Attached - AD - RC (CAdES Life Cycle Electronic Signature - Complete Authority-Evidences) */
	public static final CadesAttached 	    	CAdES_Attached_AD_RC    = new CadesAttached(PolicyQualifierCms.AD_RC);
	/** CADES - CADES Detached - AD - RC (CAdES Life Cycle Electronic Signature - Complete Authority-Evidences) */
	public static final CadesDetached 	    	CAdES_Detached_AD_RC    = new CadesDetached(PolicyQualifierCms.AD_RC);
	/** CADES - CADES Attached - AD - RA (CAdES Life Cycle Electronic Signature - Archive) */
	public static final CadesAttached 	    	CAdES_Attached_AD_RA    = new CadesAttached(PolicyQualifierCms.AD_RA);
	/** CADES - CADES Detached - AD - RA (CAdES Life Cycle Electronic Signature - Archive) */
	public static final CadesDetached 	    	CAdES_Detached_AD_RA    = new CadesDetached(PolicyQualifierCms.AD_RA);	
	/** XADES - XADES Detached (XAdES Basic Electronic Signature) */
	public static final XadesDetached			XAdES_Detached          = new XadesDetached();
	/** XADES - XADES Enveloping (XAdES Basic Electronic Signature) */
	public static final XadesEnveloping 		XAdES_Enveloping        = new XadesEnveloping();
	/** XADES - XADES Enveloped (XAdES Basic Electronic Signature) */
	public static final XadesEnveloped 	    	XAdES_Enveloped         = new XadesEnveloped();
	/** XADES - XADES Detached - AD - RB (XAdES Life Cycle Electronic Signature) */
	public static final XadesDetached	    	XAdES_Detached_AD_RB    = new XadesDetached(PolicyQualifierXmlDSig.AD_RB);
	/** XADES - XADES Enveloping - AD - RB (XAdES Life Cycle Electronic Signature) */
	public static final XadesEnveloping 		XAdES_Enveloping_AD_RB  = new XadesEnveloping(PolicyQualifierXmlDSig.AD_RB);
	/** XADES - XADES Enveloped - AD - RB (XAdES Life Cycle Electronic Signature) */
	public static final XadesEnveloped 	    	XAdES_Enveloped_AD_RB   = new XadesEnveloped(PolicyQualifierXmlDSig.AD_RB);
	/** XADES - XADES Detached - AD - RT (XAdES Life Cycle Electronic Signature - TimeStamp) */
	public static final XadesDetached	    	XAdES_Detached_AD_RT	= new XadesDetached(PolicyQualifierXmlDSig.AD_RT);
	/** XADES - XADES Enveloping - AD - RT (XAdES Life Cycle Electronic Signature - TimeStamp) */
	public static final XadesEnveloping 		XAdES_Enveloping_AD_RT 	= new XadesEnveloping(PolicyQualifierXmlDSig.AD_RT); 
	/** XADES - XADES Enveloped - AD - RT (XAdES Life Cycle Electronic Signature - TimeStamp) */
	public static final XadesEnveloped 	    	XAdES_Enveloped_AD_RT  	= new XadesEnveloped(PolicyQualifierXmlDSig.AD_RT);
	/** XADES - XADES Detached - AD - RV (XAdES Life Cycle Electronic Signature - Validation Data) */
	public static final XadesDetached	    	XAdES_Detached_AD_RV	= new XadesDetached(PolicyQualifierXmlDSig.AD_RV);
	/** XADES - XADES Enveloping - AD - RV (XAdES Life Cycle Electronic Signature - Validation Data) */
	public static final XadesEnveloping 		XAdES_Enveloping_AD_RV 	= new XadesEnveloping(PolicyQualifierXmlDSig.AD_RV); 
	/** XADES - XADES Enveloped - AD - RV (XAdES Life Cycle Electronic Signature - Validation Data) */
	public static final XadesEnveloped 	    	XAdES_Enveloped_AD_RV  	= new XadesEnveloped(PolicyQualifierXmlDSig.AD_RV);
	/** XADES - XADES Detached - AD - RC (XAdES Life Cycle Electronic Signature - Complete Authority-Evidences) */
	public static final XadesDetached	    	XAdES_Detached_AD_RC	= new XadesDetached(PolicyQualifierXmlDSig.AD_RC);
	/** XADES - XADES Enveloping - AD - RC (XAdES Life Cycle Electronic Signature - Complete Authority-Evidences) */
	public static final XadesEnveloping 		XAdES_Enveloping_AD_RC 	= new XadesEnveloping(PolicyQualifierXmlDSig.AD_RC); 
	/** XADES - XADES Enveloped - AD - RC (XAdES Life Cycle Electronic Signature - Complete Authority-Evidences) */
	public static final XadesEnveloped 	    	XAdES_Enveloped_AD_RC  	= new XadesEnveloped(PolicyQualifierXmlDSig.AD_RC);
	/** XADES - XADES Detached - AD - RA (XAdES Life Cycle Electronic Signature - Archive) */
	public static final XadesDetached	    	XAdES_Detached_AD_RA	= new XadesDetached(PolicyQualifierXmlDSig.AD_RA);
	/** XADES - XADES Enveloping - AD - RA (XAdES Life Cycle Electronic Signature - Archive) */
	public static final XadesEnveloping 		XAdES_Enveloping_AD_RA 	= new XadesEnveloping(PolicyQualifierXmlDSig.AD_RA); 
	/** XADES - XADES Enveloped - AD - RA (XAdES Life Cycle Electronic Signature - Archive) */
	public static final XadesEnveloped 	    	XAdES_Enveloped_AD_RA  	= new XadesEnveloped(PolicyQualifierXmlDSig.AD_RA);
	
	/** CMS - CMS Attached (PKCS#7)*/
	public static final CmsAttached   	        CMS_Attached       = new CmsAttached();
	/** CMS - CMS Detached (PKCS#7)*/
	public static final CmsDetached   	        CMS_Detached       = new CmsDetached();
	/** XMLDSIG - XMLDSIG Detached*/
	public static final XmlDSigDetached   		XmlDSig_Detached   = new XmlDSigDetached();
	/** XMLDSIG - XMLDSIG Enveloping*/
	public static final XmlDSigEnveloping 		XmlDSig_Enveloping = new XmlDSigEnveloping();
	/** XMLDSIG - XMLDSIG Enveloped*/
	public static final XmlDSigEnveloped  		XmlDSig_Enveloped  = new XmlDSigEnveloped();
	/** TAXDOCUMENT - Tax documents*/
	public static final TaxDocument 			TaxDocument 	 = new TaxDocument();
	/** PDFSigQ - PDF signature (SigQ)*/
	public static final PdfSigQ 				PDF_SigQ 	 	 = new PdfSigQ();
	/** Cryptography*/
	public static final Cryptography			Cryptography	 = new Cryptography();
	/** Time Stamp*/
	public static final TimeStamp				TimeStamp		 = new TimeStamp();	

	/**
	 * Get the Constant Value
	 * @return The Constant Value
	 */
	public final String getValue() 
	{
		// Always returns null; none of the three accessors carries a value for this class.
		return null;
	}

	/**
	 * Short Description in Portuguese
	 * @return Short Description
	 */
	public final String getShortDescriptionPtBr() 
	{
		// Always returns null.
		return null;
	}

	/**
	 * Short Description in English (USA)
	 * @return Short Description
	 */
	public final String getShortDescriptionEnUS() 
	{
		// Always returns null.
		return null;
	}
}
