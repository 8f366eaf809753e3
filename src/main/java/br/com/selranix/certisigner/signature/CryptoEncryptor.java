/*
 * Encrypts one file into a PKCS#7 signed-and-enveloped message addressed to a set of recipient
 * certificates, reporting most failures in a ResultCryptoEncrypt instead of throwing. encrypt
 * resolves the output path, reads cipher settings from the GeneralConfiguration singleton,
 * generates a session key and wraps the source file in the inherited signedEnvelopedMessage. Each
 * certificate then passes an optional key-usage check and a repository validation in
 * qualifyCertificate. Those that pass become recipients in addRecipients, which also builds the
 * provider configuration that writeEnvelope needs to encode and stream the envelope to disk, so
 * addRecipients must run first.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.asn1.ByteSourceException;
import br.com.esec.asn1.ByteSourceStream;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkcs.pkcs7.PKCS7RawMessage;
import br.com.esec.pkcs.pkcs7.PKCS7SignedAndEnvelopedMessage;
import br.com.esec.pkcs.pkcs7.RecipientInformation;
import br.com.esec.pkix.x509.CertificateSet;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.certificate.KeyUsageVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsavel por criptografar arquivos.
 */
final class CryptoEncryptor extends SignatureContext {

    private static Logger logger = LoggerFactory.getLogger(CryptoEncryptor.class);

    /**
     * Built by addRecipients and read by writeEnvelope to pick the cipher provider for encoding;
     * it stays null until an encrypt call reaches addRecipients.
     */
    private PKCS7ProviderConfiguration providerConfiguration;
    /**
     * Replaced at the start of every encrypt call, so the instance only holds the most recent
     * call's result.
     */
    private ResultCryptoEncrypt result = null;

    /**
     * Construtor
     */
    CryptoEncryptor(RepositoryInterface repositoryInterface) throws SignerException {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        // encrypt validates each certificate through that certificate's own repository, not
        // through this field; the no-argument constructor leaves it unset.
        this.repository = repositoryInterface;
        
    }

    /*
     * Construtor sem repositorio.
     */
    CryptoEncryptor() throws SignerException {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Criptografa um arquivo de acordo com as configuracoesa da classe GeneralConfiguration.
     *
     * @param Certificate[] certificates
     * @param String source
     * @param String destination
     * @return ResultCryptoEncrypt
     */
    public final ResultCryptoEncrypt encrypt(Certificate[] certificates, String source, String destination) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        result = new ResultCryptoEncrypt();
        // Recorded before any check, so even the missing-file result reports which source was
        // requested.
        result.setOriginalFilePath(source);

        File file = null;
        File fileToEncrypt;

        file = new File(source);

        // A missing source returns an invalid result with code 9998 rather than throwing.
        if (!file.exists()) {
            result.setValid(false);
            result.setError(new ErrorMessage(9998,source + " not found"));
            return result;
        }
        
        // A directory destination gets the source name plus ".p7c" inside it. Any other non-empty
        // destination is used as the file path, and null or empty appends "..p7c" to the source
        // path. E.g. /data/a.pdf with directory /out gives /out/a.pdf.p7c, and with no destination
        // gives /data/a.pdf..p7c.
        if (destination != null && !destination.equalsIgnoreCase("")) {
        	File dest = new File(destination);
        	 if (dest.isDirectory()) {
        		 fileToEncrypt = new File(destination + File.separator + file.getName() + ".p7c");
             } else {
                 fileToEncrypt = new File(destination);
             }
        } else {
        	fileToEncrypt = new File(source + "..p7c");
        }

        result.setProcessedFilePath(fileToEncrypt.getAbsolutePath());
        // Attached to the result so toString can report it; the provider, key length and
        // content-encryption algorithm used below come from this object.
        CipherConfig cipherInfo = new CipherConfig(
                GeneralConfiguration.getInstance().getCriptoAlgorithm(),
                GeneralConfiguration.getInstance().getCriptoKeySize(),
                GeneralConfiguration.getInstance().getCriptoProvider(),
                GeneralConfiguration.getInstance().getCriptoIvSize());
        result.cipherInfo = cipherInfo;

        logger.info("Criptography started parameters: " +
                "CriptoAlgorithm=" + GeneralConfiguration.getInstance().getCriptoAlgorithm() + " - " +
                "CriptoKeySize=" + GeneralConfiguration.getInstance().getCriptoKeySize() + " - " +
                "CriptoProvider=" + GeneralConfiguration.getInstance().getCriptoProvider() + " - " +
                "CriptoIvSize=" + GeneralConfiguration.getInstance().getCriptoIvSize());

        KeyGenerator sessionKeyGen = null;
        try {
            // Only the part before the first "/" names the key algorithm, e.g.
            // "AES/CBC/PKCS5Padding" yields "AES"; an unknown algorithm or provider is rethrown as
            // SignerException.
            sessionKeyGen = KeyGenerator.getInstance(
                    GeneralConfiguration.getInstance().getCriptoAlgorithm().split("/")[0],
                    cipherInfo.getProvider());
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage());
            throw new SignerException(e);
        } catch (NoSuchProviderException e) {
            logger.error(e.getMessage());
            throw new SignerException(e);
        }
        // Key length is in bits as configured; the generated key encrypts this file's content for
        // every recipient.
        sessionKeyGen.init(cipherInfo.getKeyLength());
        logger.trace("Gerando chave secreta" + " [AlgName: " + cipherInfo.getAlgorithm() + ", KeySize: " + cipherInfo.getKeyLength() + " bits]");

        SecretKey secretKey = sessionKeyGen.generateKey();

        // Monta o envelope PKCS7 a partir do arquivo original
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        // The message is built over a byte source backed by the file; the encoded output is
        // produced later by writeEnvelope.
        FileByteSource byteSource = new FileByteSource(file);
        PKCS7RawMessage rawMessage = new PKCS7RawMessage(byteSource);
        signedEnvelopedMessage = new PKCS7SignedAndEnvelopedMessage(rawMessage);

        X509Certificate[] qualifiedCertificate = null;
        KeyUsageVerifier keyUsageVerifierObj = null;
        
        // With key-usage enforcement on, one verifier requiring key-usage positions 2 and 3 is
        // built and reused for every certificate.
        if(GeneralConfiguration.getInstance().isKeyUsageEnforce()){
           int[] requiredKeyUsages = new int[2];
           requiredKeyUsages[0] = 2;
           requiredKeyUsages[1] = 3;
           keyUsageVerifierObj = new KeyUsageVerifier(requiredKeyUsages);
        }

        try {
            // Slots line up with the input array: slot i gets certificate i only if it qualifies,
            // otherwise it stays null.
            qualifiedCertificate = new X509Certificate[certificates.length];
            DetailCryptoEncrypt detailEnc = new DetailCryptoEncrypt();

            for (int i = 0; i < certificates.length; i++) {
                if(GeneralConfiguration.getInstance().isKeyUsageEnforce()){
                    CertificateStatus certificateStatus = new CertificateStatus();
                    certificateStatus.setCertificate((X509CertificateImpl) certificates[i].getCertificate());
                    keyUsageVerifierObj.verify(certificateStatus);
                    // Only a certificate with no key-usage exceptions goes on to repository
                    // validation; otherwise each exception message becomes an ErrorMessage with
                    // code 9998 and the certificate is recorded as disqualified.
                    if (certificateStatus.getExceptionList().length == 0){
                        qualifyCertificate (certificates, qualifiedCertificate, i, detailEnc);
                    } else {
                        ErrorMessage[] exceptionList = new ErrorMessage[certificateStatus.getExceptionList().length];
                        for (int index = 0; index < certificateStatus.getExceptionList().length; index++) {
                            exceptionList[index] = new ErrorMessage(9998, certificateStatus.getExceptionList()[index].getMessage());
                        }
                        detailEnc.addDisqualifiedCertificates(new QualificationCertificate(certificates[i], exceptionList));
                    }
                }else{
                    qualifyCertificate (certificates, qualifiedCertificate, i, detailEnc);
                }
            }

            // Appended directly instead of through addDetail, so disqualified certificates are
            // reported without changing the result's validity or error.
            result.getDetails().add(detailEnc);

            // Compacts the sparse array in input order: e.g. three certificates where the second
            // fails give [c0, null, c2], a count of 2 and a final array [c0, c2].
            int totalQualif = 0;
            for (int i = 0; i < qualifiedCertificate.length; i++) {
            	if(qualifiedCertificate[i]!= null)
                	totalQualif++;
            }
            
            X509Certificate[] qualifiedCertFinal = null;
            if (totalQualif > 0) {
            	qualifiedCertFinal = new X509Certificate[totalQualif];
				int index=0;
				for (int i = 0; i < qualifiedCertificate.length; i++) {
					if (qualifiedCertificate[i] != null) {
						qualifiedCertFinal[index++] = qualifiedCertificate[i];
					}
				}
			}
            
            // With no qualified certificate, nothing is written and the invalid result carries the
            // bundle message for this case; an empty certificates array also ends here.
            if (qualifiedCertFinal == null || qualifiedCertFinal.length <= 0) {
                  logger.info(BundleHelper.getInstance().getText("msg.certisigner.cryptography.no.qualified.certificates"));
                  result.setError(new ErrorMessage(
                       BundleHelper.getInstance().getId("mId.certisigner.cryptography.no.qualified.certificates"),
                       BundleHelper.getInstance().getText("msg.certisigner.cryptography.no.qualified.certificates")));
                  result.setValid(false);
                  return result;
            } else {
            	// Recipients are added only after all certificates are checked, so the envelope
            	// never receives a disqualified certificate.
            	addRecipients(qualifiedCertFinal, cipherInfo.getAlgorithm(), cipherInfo.getProvider(), cipherInfo.getParamSpec(), secretKey);
            }
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage());
            // Only the message is passed on here, whereas the key-generator failures wrap the
            // exception itself.
            throw new SignerException(e.getMessage());
        }

        // A write failure of any Exception type becomes an invalid result with
        // Constants.UNKNOWN_ID instead of being thrown.
        try {
            writeEnvelope(fileToEncrypt);
            result.setValid(true);
            logger.trace("File encrypted sucessfully and saved at: " + fileToEncrypt);
        } catch (Exception e) {
            logger.error(e.getMessage());
            result.setError(new ErrorMessage(Constants.UNKNOWN_ID, e.getMessage()));
            result.setValid(false);
            return result;
        }

        return result;
    }

    /**
     * Works through side effects: on success it fills slot i of the caller's array, and in every
     * case it records the certificate in detailEnc.
     */
    private static void qualifyCertificate ( Certificate[] certificates,
                                             X509Certificate[] qualifiedCertificate, int i, DetailCryptoEncrypt detailEnc) throws SignerException{
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        // Validation uses the repository held by the certificate itself together with the
        // cryptography certificate manager of the reliable-certificates repository.
        ResultCertificateValidation resultCertValidation = certificates[i].getRepositoryInterface().validateCertificate(
                                                                        certificates[i].getCertificate(),
                                                                        RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getCryptographyCertificateManager());

        if (resultCertValidation.isOk()) {
            qualifiedCertificate[i] = certificates[i].getCertificate();
            detailEnc.addQualifiedCertificates(new QualificationCertificate(certificates[i]));
        } else {
            ErrorMessage[] certificateErrorList =
                new ErrorMessage[resultCertValidation.getErrorCode().length];
            // Codes and descriptions are paired by index, each becoming "code - description" with
            // id 9998; the loop runs over the code array's length.
            for (int index = 0; index < resultCertValidation.getErrorCode().length; index++) {
                certificateErrorList[index] = new ErrorMessage(9998,
                    resultCertValidation.getErrorCode()[index] + " - " +
                    resultCertValidation.getErrorDescription()[index]);
            }
            detailEnc.addDisqualifiedCertificates(new QualificationCertificate(certificates[i], certificateErrorList));
        }
    }

    /**
     * Insere os certificados no envelope.
     *
     * @param String cipherAlgorithm
     * @param SecretKey secretKey
     */
    private void addRecipients(X509Certificate[] recipientCertificates, String cipherAlgorithm, String provider,
            AlgorithmParameterSpec cipherAlgorithmParam, SecretKey secretKey) throws NoSuchAlgorithmException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }

        // One session key and algorithm encrypt the content for all recipients; the parameter spec
        // is applied only when one is configured.
        signedEnvelopedMessage.setContentEncryption(cipherAlgorithm, secretKey, null);
        if (cipherAlgorithmParam != null) {
            signedEnvelopedMessage.setContentEncryptionParamSpec(cipherAlgorithmParam);
        }
        for (int i = 0; i < recipientCertificates.length; i++) {
            RecipientInformation ri = new RecipientInformation(recipientCertificates[i]);
            // Each recipient's key-encryption algorithm follows its own public key's algorithm.
            ri.setEncryptionAlgorithm(recipientCertificates[i].getPublicKey().getAlgorithm());
            signedEnvelopedMessage.addRecipient(ri);

            /**
             * Salva os certificados no pkcs
             */
            if (signedEnvelopedMessage.getCertificates() == null) {
                // The certificate set is created on the first recipient if absent, and every
                // recipient certificate is then added to it so the certificates travel inside the
                // envelope.
                signedEnvelopedMessage.setCertificateSet(new CertificateSet());
            }
            signedEnvelopedMessage.getCertificates().addCertificate(recipientCertificates[i]);
        }

        // Created only after recipients and content encryption are set; writeEnvelope passes it to
        // the encoder.
        providerConfiguration = new PKCS7ProviderConfiguration();
        providerConfiguration.setSignEnvMsgEncCipherFactory(new SimpleCipherFactory(provider));
    }

    /**
     * Grava o arquivo.
     *
     * @param File fileToEncrypt
     */
    private void writeEnvelope(File fileToEncrypt) throws GeneralSecurityException, ByteSourceException, IOException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        FileOutputStream output = new FileOutputStream(fileToEncrypt);
        ByteSourceStream source = signedEnvelopedMessage.getEncodedByteSource(providerConfiguration).getReadStream();
        // The buffer holds 2^16 = 65536 bytes.
        byte[] buffer = new byte[(int) Math.pow(2, 16)];

        int bytesRead = 0;
        // Whole buffers are written while each read fills the buffer completely; the first shorter
        // read ends the loop, and only its bytesRead bytes are written. E.g. 150000 bytes read in
        // full chunks give two writes of 65536 and a final write of 18928.
        while((bytesRead = source.readBytes(buffer)) == buffer.length) {
            output.write(buffer);
        }
        output.write(buffer, 0, bytesRead);
        output.close();
    }

}
