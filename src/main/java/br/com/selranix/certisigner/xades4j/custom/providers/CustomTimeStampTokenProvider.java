/*
 * Gets a time-stamp token over the signature value from CryptoProcess.TimeStamp and validates that
 * token against the same bytes, which yields a TimeStampInformation carrying the TSA certificate
 * and the generation time. When a SignaturePolicyFile was injected, it builds the TSA certificate
 * chain from the reliable repository's time-stamp authority certificate manager and requires
 * CertificateUtils.checkChainCompliance to accept it. It returns the encoded token and the
 * generation time to xades4j, and every failure surfaces as a TimeStampTokenGenerationException.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.providers.TimeStampTokenGenerationException;
import xades4j.providers.TimeStampTokenProvider;

public class CustomTimeStampTokenProvider implements TimeStampTokenProvider
{
    // Logger instance
    private static Logger logger = LoggerFactory.getLogger(CustomTimeStampTokenProvider.class);

    /**
     * May be null, in which case getTimeStampToken skips the certificate chain check and returns
     * the token as soon as it has been obtained and validated.
     */
    private SignaturePolicyFile policy;

    @Inject
    public CustomTimeStampTokenProvider(SignaturePolicyFile policy)
    {
        /* DEBUG INFO */
        if (logger.isTraceEnabled())
        {
            try
            {
                Utilities.printLogConstructor(logger, new Object() {}.getClass()
                        .getEnclosingConstructor().getParameterTypes());
            } catch (Exception e)
            {
                // Nothing to do
            }
        }

        this.policy = policy;
    }

    /**
     * Generates a time-stamp on the specified data.
     *
     * @param signatureValue
     * @param digestAlgorithm
     * @return the encoded time-stamp token and its generation time
     * @throws TimeStampTokenGenerationException
     */
    @Override
    public final TimeStampTokenProvider.TimeStampTokenRes getTimeStampToken(byte[] signatureValue, String digestAlgorithm) throws TimeStampTokenGenerationException
    {
        /* DEBUG INFO */
        if (logger.isTraceEnabled())
        {
            Utilities.printLogMethod(logger, new Object() {}.getClass()
                    .getEnclosingMethod());
        }

        // It is assigned inside the try block, and any failure there throws before the value is
        // read, so it is non-null by the time it is used below.
        TimeStampInformation tsInfo = null;

        byte[] timeStampTokenEncoded;
        try
        {
            // These raw encoded bytes are both the value handed back to xades4j and the token
            // passed to validateTimeStamp on the next line.
            timeStampTokenEncoded = CryptoProcess.TimeStamp.getTimeStampInfo(signatureValue).getRawEncoding();
            tsInfo = CryptoProcess.TimeStamp.validateTimeStamp(signatureValue, timeStampTokenEncoded);
        } catch (Exception e)
        {
            // Wraps any failure into the checked exception xades4j expects, carrying over only the
            // message.
            throw new TimeStampTokenGenerationException(e.getMessage());
        }

        if(this.policy != null)
        {
            try{
                CertificateManager manager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getTimeStampAuthorityCertificateManager();
                CertificatePath tsaCertPath = new CertificatePath(manager);

                // The path is requested for a one-element array holding just the TSA certificate;
                // the repository manager supplies the rest of the chain.
                CertificateStatus certToVerify[] = tsaCertPath.getCertificationPath(new X509CertificateImpl[]{tsInfo.getCertificate().getX509CertificateImpl()});

                // Unwraps each CertificateStatus into its certificate, keeping the same length and
                // order, because checkChainCompliance takes plain certificates.
                X509CertificateImpl certificationPath[] = new X509CertificateImpl[certToVerify.length];
                for (int i = 0; i < certToVerify.length; i++) {
                    certificationPath[i] = certToVerify[i].getCertificate();
                }

                // A false result aborts time-stamping rather than returning a token whose chain
                // the policy rejects.
                if(! CertificateUtils.checkChainCompliance(certificationPath, true, this.policy))
                {
                    throw new TimeStampTokenGenerationException("Timestamp certificate chain is not valid according to the policy.");
                }
            }
            catch(TimeStampTokenGenerationException e)
            {
                // Rethrown as is, so the policy message is not replaced by the generic one in the
                // next catch.
                throw e;
            }
            catch(Exception e)
            {
                throw new TimeStampTokenGenerationException("Error validating TSP certificate chain.", e);
            }
        }

        // The generation time comes from the validated token, not from the local clock.
        return new TimeStampTokenProvider.TimeStampTokenRes(timeStampTokenEncoded, tsInfo.getGeneratedTimeStamp());

    }

}
