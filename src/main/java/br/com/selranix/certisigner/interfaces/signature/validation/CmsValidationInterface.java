/*
 * Declares the contract for validating one CMS signer. An implementation receives the signer's
 * information, the signed content source, the whole signed message and a certificate manager, and
 * returns a ResultSignatureValidation.
 */
package br.com.selranix.certisigner.interfaces.signature.validation;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.sdk.manager.CertificateManager;

import java.security.GeneralSecurityException;

public interface CmsValidationInterface extends ValidationInterface {

	/**
	 * Failures may come either as GeneralSecurityException from the crypto layer or as
	 * SignerException, so callers must handle both.
	 */
	public ResultSignatureValidation validateSignature(SignerInformationInterface m_CMS,
            	 FileByteSource sourcecontent,	 
               	 SignedMessageCMSInterface verification,
            	 CertificateManager paModuloSeguranca)
                                    throws GeneralSecurityException,
                                    SignerException;

}
