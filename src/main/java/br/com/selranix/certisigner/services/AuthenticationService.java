/*
 * Implements challenge-and-response authentication with X.509 certificates.
 * createAuthenticationPackage issues a random Base64 challenge. validateChallenge checks a raw RSA
 * signature over that challenge once the certificate repository accepts the signer's certificate.
 * validatePackage checks a detached CMS signature over a Base64 package against the authentication
 * certificate manager. The two methods that return information run validatePackage first and read
 * the first signer's certificate only when it returns exactly "true;" in any letter case. Results
 * are strings that start with "true;" or "false;", sometimes followed by a reason or the requested
 * data.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.AuthenticationInterface;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;

import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthenticationService implements AuthenticationInterface {
	
	private static Logger logger = LoggerFactory.getLogger(AuthenticationService.class);

	public AuthenticationService()
	{
		// This labeled block, like the others here, is left with break unless trace logging is on,
		// so the anonymous-class reflection that names the current constructor or method runs only
		// at trace level.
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
		
	
	@Override
	public final String createAuthenticationPackage() {
		
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
		}
		
		   // 20 random bytes encode to a 28-character Base64 string: six full 3-byte groups give
		   // 24 characters, and the last 2 bytes give 4 more, padded with one '='.
		   byte[] ba = new byte[20];
	       new SecureRandom().nextBytes(ba);
	
        return Base64.encodeBase64String(ba);
	}
	
	
    @Override
    public final String validateChallenge(String parbtAuthValidate, String parbaUserSignature_B64,String parbaUserCertToValidate_B64) throws SignerException
    {

        // Stays "false;" with no reason when the certificate check fails; the errors are then only
        // logged.
        String maRetorno = "false;";

        try{
            
            rastro: {
                if (!logger.isTraceEnabled())
                    break rastro;
                Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
            }
            
            // These input checks sit inside the try, so the SignerException they throw is caught
            // below and rethrown with the "Verification error: " prefix.
            if (parbaUserSignature_B64 == null || parbaUserSignature_B64.length() == 0)
                throw new SignerException(0, 0, 0, "Signed hash challenge n\u008bo pode ser nulo.");
            if (parbaUserCertToValidate_B64 == null || parbaUserCertToValidate_B64.length() == 0)
                throw new SignerException(0, 0, 0, "Certificado usado para assinar o desafio n\u008bo pode ser nulo");
            
            byte[] maBtAssinaturaHash = Base64.decodeBase64(parbaUserSignature_B64);
            byte[] maBtcertificadoAValidar = Base64.decodeBase64(parbaUserCertToValidate_B64);
            



		  	X509CertificateImpl maCertX = null;
		  	try {
				maCertX = new X509CertificateImpl(maBtcertificadoAValidar);
			} catch (X509Exception e) {
			}
		  	

		  	// The certificate repository checks the certificate before any signature math is done;
		  	// only an accepted certificate leads to the signature check.
		  	ResultCertificateValidation certvalidate = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO).validateAuthentication(maCertX);
		  	
		  	if(certvalidate.isOk()){
	            
	            // parbtAuthValidate is the challenge text; validateSignedHash hashes it with
	            // SHA-256 and checks the signature over that digest with the certificate's public
	            // key.
	            boolean maIsValid = validateSignedHash(maCertX, "SHA256withRSA", maBtAssinaturaHash, parbtAuthValidate);
	            if (maIsValid)
	                maRetorno = "true;valid signature";
	            else
	                maRetorno = "false;invalid signature";
		  		
		  	}
		  	else
		  	{		            
		  	
		        logger.info("Error(s) found validating your certificate:");
		        for (int i = 0; i < certvalidate.getErrorCode().length; i++) {
		            logger.info("Error {} - {}", certvalidate.getErrorCode()[i], certvalidate.getErrorDescription()[i]);

		        }		  	
		  	}


        }
        catch (Exception ex)
        {
            // Every failure in the block, including the empty-input checks, leaves as one
            // SignerException that carries the original exception as its cause.
            throw new SignerException(0, 0, 0, (new StringBuilder("Verification error: ")).append(ex).toString(), ex);
        }
        return maRetorno;
    }
	
	
	@Override
	public final String validatePackage(String parTF_OUT, String parbaUserSignature_B64) throws SignerException
	{
        rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
		}
			
        String maRetorno = "false;";    
        // Unlike in validateChallenge, these checks are outside any try, so their messages reach
        // the caller unchanged.
        if (parTF_OUT == null || parTF_OUT.length() == 0)
            throw new SignerException(0, 0, 0, "O pacote n\u00e3o pode ser vazio.");
        if (parbaUserSignature_B64 == null || parbaUserSignature_B64.length() == 0)
            throw new SignerException(0, 0, 0, "O desafio n\u00e3o pode ser vazio. Sess\u00e3o inv\u00e1lida?");
        byte abaTBS[] = decodePackage(parTF_OUT);
        // The signature goes through the BouncyCastle decoder, while the package uses the
        // commons-codec one.
        byte baSignedDataCMS[] = org.bouncycastle.util.encoders.Base64.decode(parbaUserSignature_B64);
        
        // Verifies the detached CMS signature against the decoded package bytes, using the
        // authentication certificate manager of the reliable certificates repository.
        ResultSignatureValidation maResultSigVal = CryptoProcess.CMS_Detached.verifySignature(abaTBS, baSignedDataCMS, RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getAuthenticationCertificateManager());
        if (maResultSigVal != null)            
            if (maResultSigVal.isValid()){
                // Exactly "true;" with nothing after it; the two methods that return information
                // compare against this string.
                maRetorno = "true;";                
            }
            else{
            	maRetorno = (new StringBuilder("false;")).append(maResultSigVal.getError().getMessage()).toString();
            	
            }
        else
           maRetorno = "false;Erro verificando os par\u00e2metros de autentica\u00e7\u00e3o.";
        
        return maRetorno;
	}
	
	
	@Override
	public final String validatePackageAndGetInfo(String parTF_OUT, String parbaUserSignature_B64, Information infoToReturn) throws SignerException  
	{

        rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
		}

        // Any other result, including "false;" with a reason, is returned unchanged.
        String retorno = validatePackage(parTF_OUT, parbaUserSignature_B64);

        if(retorno.equalsIgnoreCase("true;")){
        	
        	byte abaTBS[] = decodePackage(parTF_OUT);
        	
            // Uses the first signer only; the signature is decoded again to read the signers.
            X509CertificateImpl certx509 = (X509CertificateImpl) CryptoProcess.CMS_Detached.getSigners(decodePackage(parbaUserSignature_B64))[0];
            
                        
        	// The repository returns a map keyed by Information; a null map or a missing key
        	// leaves info null.
        	Map<Information, String>  responseX509CPFCNPJ = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO).getCPFCNPJInfofromCertificate(certx509); 
        	String info = null;
        	if(responseX509CPFCNPJ!=null){	
        		info = responseX509CPFCNPJ.get(infoToReturn);
        	}
        	// A missing or empty value is replaced by a fixed Portuguese message, yet the result
        	// still starts with "true;" because the signature itself was valid.
        	if(info == null || info.equals("")){
        		info = "N\u00e3o foi possivel resgatar a informa\u00e7\u00e3o do certificado solicitada ou ela estava em branco";
        	}
        	retorno = "true;"+info;
        }
        
        
        return retorno;
	}

	@Override
	public final CertificateInformation validatePackageAndGetCertificateInformation(String packageTF_OUT, String signatureData_B64) throws SignerException
	{
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
		}
		
	       // Stays null whenever validatePackage does not return "true;", so callers must check
	       // for null rather than expect an exception.
	       CertificateInformation certInfo = null;
	       String packageReturned = validatePackage(packageTF_OUT, signatureData_B64);
	       
	       if (packageReturned.equalsIgnoreCase("true;"))
	       {
	           byte packageTBS[] = decodePackage(packageTF_OUT);
	           // The whole signers array is cast, so getSigners must return an array whose runtime
	           // type is X509CertificateImpl[]; only its first element is parsed.
	           X509CertificateImpl certx509[] = (X509CertificateImpl[]) CryptoProcess.CMS_Detached.getSigners(decodePackage(signatureData_B64));	           
				certInfo = CertificateParser.parseCertificate(certx509[0]);	           	           
	       }
	       
	       
	       return certInfo;
	}
	
	
    /**	
     * Decodes the Base64 authentication package.
     * 
     * @param packageTF_OUT Base64 package
     * @return decoded bytes
     */
	private static byte[] decodePackage(String packageTF_OUT)
	{
		
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());
		}
		
			return Base64.decodeBase64(packageTF_OUT);
		
	}

	
	@Override
	public final boolean validateSignedHash(X509Certificate cert, String signatureAlgorithm,
	        byte signature[], String content) throws SignerException
	{
		
		
		try
		{

            // The content string is first reduced to its SHA-256 digest by the repository. That
            // digest, not the raw text, is fed to the Signature, whose algorithm hashes it again,
            // so the signer must have signed the digest bytes.
            byte[] bytes = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO).calculateMessageDigest(content, "SHA-256");
			

			Signature sig = Signature.getInstance(signatureAlgorithm);
			sig.initVerify(cert);
			sig.update(bytes);

			boolean valid;
			try
			{
				if (sig.verify(signature))
				{
					System.out.println("Signature verified");
					valid = true;
				}
				else
				{
					valid = false;
					System.out.println("Signature failed");
				}
			}
			catch (SignatureException se)
			{
				// A malformed signature makes verify throw SignatureException; it is treated as a
				// plain mismatch and returns false instead of raising an error.
				valid = false;
				System.out.println("Signature failed");
			}
			return valid;
		}
		catch (Exception e)
		{
			// Other failures, such as an unknown algorithm name, an unsuitable key or a failed
			// digest, become a SignerException with the cause attached.
			throw new SignerException(0, 0, 0, (new StringBuilder("Verification error: ")).append(e).toString(), e);
		}
		
	}
	
}
