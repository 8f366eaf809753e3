/*
 * Checks a time-stamp token against the digest value using CryptoProcess.TimeStamp and rejects it
 * unless the returned TimeStampInformation is valid. It then rebuilds the TSA certificate chain
 * from the reliable repository's time-stamp authority manager and requires
 * CertificateUtils.checkChainCompliance to accept it under the injected policy. On success it
 * returns the token's generation time to xades4j. Unlike the generation provider, the policy check
 * here is not guarded by a null test.
 */
package br.com.selranix.certisigner.xades4j.custom.providers;

import br.com.selranix.certisigner.bean.TimeStampInformation;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.util.CertificateUtils;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.CertificatePath;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.manager.CertificateManager;

import com.google.inject.Inject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.TimeStampTokenVerificationException;
import xades4j.providers.TimeStampVerificationProvider;

public class CustomTimeStampVerificationProvider implements TimeStampVerificationProvider
{
	// Logger instance
    private static Logger logger = LoggerFactory.getLogger(CustomTimeStampVerificationProvider.class);
    
    /**
     * Passed to checkChainCompliance on every verification.
     */
    private SignaturePolicyFile policy;

	@Inject
	public CustomTimeStampVerificationProvider(CertificateValidationProvider certificateValidationProvider, SignaturePolicyFile policy)
	{
	    /* DEBUG INFO */
	    if (logger.isTraceEnabled()){
	        try {
	            Utilities.printLogConstructor(logger, new Object() {}.getClass()
	                    .getEnclosingConstructor().getParameterTypes());	            
	        } catch (Exception e) {
	            // Nothing to do
	        }
	        
	    }
	    
		this.policy = policy;
	}

	public void xis()
	{
	}

	@Override
	public Date verifyToken(byte[] timeStampToken, byte[] digestValue) throws TimeStampTokenVerificationException
	{
	    TimeStampInformation tsInfo = null;
	    
	    try{
	        // Arguments go data first, token second, the same order the generation provider uses.
	        tsInfo = CryptoProcess.TimeStamp.validateTimeStamp(digestValue, timeStampToken);
	        // validateTimeStamp reports a token over other data (or a bad signature or certificate) as errors only
	        if (!tsInfo.isValid())
	            throw new TimeStampTokenVerificationException(tsInfo.getErrorMessages().get(0).getMessage());
	        
	        CertificateManager manager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getTimeStampAuthorityCertificateManager();
            CertificatePath tsaCertPath = new CertificatePath(manager);
            
            // The chain is requested for the TSA certificate alone; the manager supplies the
            // issuers.
            CertificateStatus certToVerify[] = tsaCertPath.getCertificationPath(new X509CertificateImpl[]{tsInfo.getCertificate().getX509CertificateImpl()});
            
            // Converts the statuses into a plain certificate array, keeping length and order, as
            // checkChainCompliance requires.
            X509CertificateImpl certificationPath[] = new X509CertificateImpl[certToVerify.length];
            for (int i = 0; i < certToVerify.length; i++) {
                certificationPath[i] = certToVerify[i].getCertificate();
            }
            
            if(!CertificateUtils.checkChainCompliance(certificationPath, true, this.policy))
            {
                throw new TimeStampTokenVerificationException("Timestamp certificate chain is not valid according to the policy.");
            }
	        
	        // This generation time is what xades4j receives as the time of the time-stamp.
	        return tsInfo.getGeneratedTimeStamp();
	    }
	    catch(Exception e)
	    {
	        // Every exception from the try block lands here, including those thrown deliberately
	        // above, and is rewrapped with only its message.
	        throw new TimeStampTokenVerificationException(e.getMessage());
	    }
	    
	}
}
