/*
 * Reads a PKCS#7 signed-and-enveloped file and matches each recipient entry to a certificate
 * carried inside the message. It then either reports those recipient certificates or decrypts the
 * content with a private key from a repository and writes the recovered bytes to a file. Both
 * public methods first check that the input file exists, then call loadMessage, which stores the
 * parsed message in the inherited signedEnvelopedMessage field. findCertificate and
 * saveOriginalContent read that field, so loadMessage must run before either of them. Outcomes
 * build up in one ResultCryptoDecrypt per instance, and most failures are reported through it
 * rather than thrown.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.asn1.ByteSourceStream;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.pkcs.pkcs7.PKCS7Message;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkcs.pkcs7.PKCS7RawMessage;
import br.com.esec.pkcs.pkcs7.PKCS7SignedAndEnvelopedMessage;
import br.com.esec.pkcs.pkcs7.RecipientInformation;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.certificate.KeyUsageVerifier;
import br.com.esec.sdk.device.CertificateAndKey;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EnvelopedFileDecryptor extends SignatureContext {

    private static Logger logger = LoggerFactory.getLogger(EnvelopedFileDecryptor.class);

    /**
     * Created once per instance and never reset, so every call on the same instance adds details
     * to this object and returns it again, keeping earlier state.
     */
    private ResultCryptoDecrypt result = new ResultCryptoDecrypt();
    /**
     * inputFile is set by both public methods; outputFile is set only by decryptFileWithRepository
     * and is later read by saveOriginalContent.
     */
    private File inputFile, outputFile;

    /**
     * Contrutor padrão
     *
     * @throws SignerException
     */
    EnvelopedFileDecryptor() throws SignerException {

        // ==============================================================================
        // LOG DE CONSTRUTOR
        if (logger.isTraceEnabled()) {

            try {

                // The empty anonymous subclass lets getEnclosingConstructor report this
                // constructor so its parameter types can be traced.
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());

            } catch (Exception ex) {
                // falha no log do construtor é ignorada
            }
        }
        // ==============================================================================

    }

    /**
     * Carrega arquivo
     * @throws SignerException
     */
    private void loadMessage(File fileIn) throws SignerException {

        // ==============================================================================
        // LOG DE MÉTODOS
        if (logger.isTraceEnabled()) {
            // Same anonymous-class trick as in the constructor, here used to name the enclosing
            // method in the trace log.
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // ==============================================================================

        try {

            logger.trace("Trying to load message");

            // The cast requires signed-and-enveloped content; any other PKCS#7 type fails here and
            // is converted into a SignerException that keeps only the exception message.
            signedEnvelopedMessage = (PKCS7SignedAndEnvelopedMessage) PKCS7Message.getInstance(new FileByteSource(fileIn));

        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new SignerException(ex.getMessage());
        }

    }

    /**
     * Busca nos destinatários da mensagem os respectivos certificados, de forma a identificar, recuperar e preparar as informações para ser recuperadas.
     * @param filePath
     * @return
     * @throws SignerException
     */
    public ResultCryptoDecrypt decryptFile(String filePath) throws SignerException {

        // ==============================================================================
        // LOG DE MÉTODOS
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // ==============================================================================

        inputFile = new File(filePath);

        // A missing file yields an invalid result with code 9998 and no exception, before any
        // parsing happens.
        if (!inputFile.exists()) {
            result.setValid(false);
            result.setError(new ErrorMessage(Integer.valueOf(9998), "File " + filePath + " not found"));
            return result;
        }

        try {
            loadMessage(inputFile);
        } catch (Exception e) {
            result.setValid(false);
            result.setError(new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID), e.getMessage()));
            return result;
        }

        // Raw list whose elements are cast to RecipientInformation; each recipient's serial number
        // and issuer are looked up among the certificates embedded in the message, not in a
        // repository.
        List recInfos = signedEnvelopedMessage.getRecipientInformation();
        for (int i = 0; i < recInfos.size(); i++) {

            DetailCryptoDecrypt detail = new DetailCryptoDecrypt();

            BigInteger serialNumber = ((RecipientInformation) recInfos.get(i)).getSerialNumber();
            Principal issuer = ((RecipientInformation) recInfos.get(i)).getIssuer();

            X509CertificateImpl cert = findCertificate(serialNumber, issuer);

            // Each recipient whose certificate is found gets its own detail holding that
            // certificate, wrapped through a one-element CertificateList.
            if (cert != null) {

                List<X509CertificateImpl> list = new ArrayList<X509CertificateImpl>();
                list.add(cert);
                CertificateList certList = new CertificateList(repository, list);
                detail.getAddressesCertificates().add(new QualificationCertificate(certList.getCertificate(0)));

                result.addDetail(detail);

            } else {
                detail.getErrorMessages().add(new ErrorMessage(Integer.valueOf(9998), "O certificado do destinatário não foi encontrado: (serialNumber: " + serialNumber + ", issuer: " + issuer.getName() + ")"));
            }
        }

        // Validity is set whatever the match count; with two recipients of which only one is
        // found, the result holds one detail and is still valid.
        result.setValid(true);
        return result;
    }

    /**
     * Decifra o arquivo envelopado com as chaves do repositório e grava o conteúdo original
     * @param repository
     * @param filePath
     * @param outputFilePath
     * @return ResultCryptoDecrypt
     * @throws SignerException
     */
    public ResultCryptoDecrypt decryptFileWithRepository(RepositoryInterface repository, String filePath, String outputFilePath) throws SignerException {

        // ==============================================================================
        // LOG DE MÉTODOS
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // ==============================================================================

        this.repository = repository;
        // Stored on the instance before anything else, because the CertificateList wrappers built
        // later receive this repository.
        inputFile = new File(filePath);

        if (!inputFile.exists()) {
            result.setValid(false);
            result.setError(new ErrorMessage(Integer.valueOf(9998), "File " + filePath + " not found"));
            return result;
        }

        result.setOriginalFilePath(filePath);

        // Output path rules: for an existing directory "/tmp/out" and input "a.p7m" the output is
        // "/tmp/out/a.p7m.dat"; a null or empty path gives the input's absolute path plus ".dat";
        // any other path is used as given.
        if ((outputFilePath != null) && !outputFilePath.equalsIgnoreCase("")) {
            if (new File(outputFilePath).isDirectory()) {
                outputFilePath += File.separator + inputFile.getName() + ".dat";
            }
        } else {
            outputFilePath = inputFile.getAbsolutePath() + ".dat";
        }

        outputFile = new File(outputFilePath);

        // The processed path is recorded before decryption, so it appears in the result even when
        // a later step fails.
        result.setProcessedFilePath(outputFile.getAbsolutePath());

        try {
            loadMessage(inputFile);
        } catch (Exception e) {
            result.setValid(false);
            result.setError(new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID), e.getMessage()));
            return result;
        }

        // Capturando algoritmo utilizado para encriptação do arquivo
        result.cipherInfo = new CipherConfig(signedEnvelopedMessage.getAlgorithmParameters().getAlgorithm(), 0, signedEnvelopedMessage.getAlgorithmParameters().getProvider().getName(), 0);

        // Recuperando as chaves
        CertificateAndKey[] certAndKey = null;
        try {
            // The key list is fetched once and reused for every recipient in the loop below.
            certAndKey = repository.getCertificatesFromCryptoDevice();
        } catch (GeneralSecurityException e) {
            logger.error("Error while recovering Certificates from repository");
            result.setValid(false);
            result.setError(new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID), e.getMessage()));
            return result;
        }

        // myCertAndKey holds the key chosen for the current recipient, and rejected records that
        // at least one matching key failed the key-usage check.
        CertificateAndKey myCertAndKey = null;
        boolean rejected = false;

        List recInfos = signedEnvelopedMessage.getRecipientInformation();
        // After the first successful decryption, later recipients are still checked and recorded
        // but not decrypted again.
        boolean messageDecrypted = false;

        // Unlike decryptFile, a single detail gathers the certificates of all recipients of the
        // message.
        DetailCryptoDecrypt detail = new DetailCryptoDecrypt();

        for (int i = 0; i < recInfos.size(); i++) {

            final BigInteger serialNumber = ((RecipientInformation) recInfos.get(i)).getSerialNumber();
            final Principal issuer = ((RecipientInformation) recInfos.get(i)).getIssuer();

            X509CertificateImpl cert = findCertificate(serialNumber, issuer);

            List<X509CertificateImpl> list = new ArrayList<X509CertificateImpl>();
            list.add(cert);
            CertificateList certList = new CertificateList(this.repository, list);
            detail.addAddressesCertificates(new QualificationCertificate(certList.getCertificate(0)));


            KeyUsageVerifier keyUsageVerifier = null;
            CertificateStatus stat = null;

            // With enforcement on, each recipient gets a verifier for the single key-usage value 3
            // and a fresh CertificateStatus to collect its exceptions.
            if (GeneralConfiguration.getInstance().isKeyUsageEnforce()) {
                int[] keyUsageList = new int[1];
                keyUsageList[0] = 3;
                keyUsageVerifier = new KeyUsageVerifier(keyUsageList);
                stat = new CertificateStatus();
            }

            // verifica se o certificado corresponde ao chave privada armazenado no repositório
            for (int j = 0; j < certAndKey.length; j++) {

                // A one-element list wrapping the recipient certificate is rebuilt for each key so
                // it can be passed to CertificateList.
                List<X509CertificateImpl> cl = new ArrayList<X509CertificateImpl>();
                cl.add(cert);

                // A key matches when the first certificate of its repository chain equals the
                // recipient certificate.
                if (certAndKey[j].getCertificateChain()[0].equals(cert)) {
                    // Without enforcement the first matching key is accepted as is.
                    if (!GeneralConfiguration.getInstance().isKeyUsageEnforce()) {
                        myCertAndKey = certAndKey[j];
                        CertificateList cl2 = new CertificateList(repository, cl);
                        detail.addQualifiedCertificates(new QualificationCertificate(cl2.getCertificate(0)));
                        // break ends the search for this recipient, so the last-key check is
                        // skipped once a key qualifies.
                        break;
                    } else {
                        // The matching repository certificate is verified; an empty exception list
                        // qualifies it, otherwise the search moves on to the next key.
                        stat.setCertificate(certAndKey[j].getCertificateChain()[0]);
                        keyUsageVerifier.verify(stat);

                        if (stat.getExceptionList().length == 0) { // nao existem excessoes
                            CertificateList cl2 = new CertificateList(repository, cl);
                            detail.addQualifiedCertificates(new QualificationCertificate(cl2.getCertificate(0)));
                            myCertAndKey = certAndKey[j];
                            break;
                        } else {

                            // Each verifier exception becomes a code 9998 message, and the
                            // certificate is recorded as disqualified with all of them.
                            rejected = true;
                            ErrorMessage[] e = new ErrorMessage[stat.getExceptionList().length];

                            // Realizando iteração nas falhas encontradas.
                            for (int m = 0; m < stat.getExceptionList().length; m++) {
                                e[m] = new ErrorMessage(9998, stat.getExceptionList()[m].getMessage());
                            }

                            CertificateList cl2 = new CertificateList(repository, cl);
                            detail.addDisqualifiedCertificates(new QualificationCertificate(cl2.getCertificate(0), e));
                        }
                    }
                }

                // Na última chave do repositório, registra o destinatário como não encontrado caso ainda não tenha sido desqualificado.
                if (j == certAndKey.length - 1) {

                    // The scan compares certificate objects by reference against disqualified
                    // entries from every recipient so far. With an empty key array the inner loop
                    // never runs, so no such entry is added.
                    boolean achei = false;
                    for (QualificationCertificate q : detail.getDisqualifiedCertificates()) {
                        if (q.getCertificate().getCertificate() == (new CertificateList(this.repository, cl).getCertificate(0).getCertificate())) {
                            achei = true;
                        }
                    }

                    if (!achei) {
                        ErrorMessage[] e = new ErrorMessage[1];
                        e[0] = new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.cryptography.adress.not.found.into.repository"), BundleHelper.getInstance().getText("msg.certisigner.cryptography.adress.not.found.into.repository"));
                        CertificateList cl2 = new CertificateList(repository, cl);
                        detail.addDisqualifiedCertificates(new QualificationCertificate(cl2.getCertificate(0), e));
                    }

                }

            }

            // tenta decriptografar a mensagem
            if (myCertAndKey != null) {
                // The recipient's own issuer and serial number select which recipient entry the
                // decrypt call uses.
                BigInteger recipientCertSerialNumber = serialNumber;
                Principal recipientIssuer = issuer;
                // If the first decrypt attempt fails, the retry switches the recipient-info cipher
                // factory of this configuration to the SunJCE provider and tries the same key once
                // more.
                PKCS7ProviderConfiguration conf = repository.getPKCS7ProviderConf();

                logger.trace("Trying to decrypt file with certificate: {}", myCertAndKey.getCertificateChain()[0].getSubject());

                //decrypt the message
                if (!messageDecrypted) {
                    try {
                        signedEnvelopedMessage.decrypt(recipientIssuer, recipientCertSerialNumber, myCertAndKey.getPrivateKey(), conf);
                        messageDecrypted = true;
                    } catch (Exception e1) {
                        logger.warn("Re-trying to decrypt file with certificate: {}", myCertAndKey.getCertificateChain()[0].getSubject());

                        logger.trace("Re-trying to decrypt file with certificate: {}", myCertAndKey.getCertificateChain()[0].getSubject());

                        conf.setRecipeintInfoDecCipherFactory(new SimpleCipherFactory("SunJCE"));
                        try {
                            signedEnvelopedMessage.decrypt(recipientIssuer, recipientCertSerialNumber, myCertAndKey.getPrivateKey(), conf);
                            messageDecrypted = true;
                        } catch (Exception e) {
                            logger.error("Error while decrypting message: {}", e.getMessage());
                            // A failure marks the result invalid, but the loop continues; if a
                            // later recipient decrypts successfully, the result is set valid again
                            // before returning.
                            result.setValid(false);
                            detail.getErrorMessages().add(new ErrorMessage(Integer.valueOf(9998), "Error while decrypting message: " + e.getMessage()));
                        }
                    }
                    // Clearing the key after one attempt, failed or not, makes the check after the
                    // loop depend on messageDecrypted alone when a match was tried.
                    myCertAndKey = null;
                }
            }
        }

        // The single detail is added even when no recipient matched any key.
        result.getDetails().add(detail);

        // A key is cleared after each attempt unless the message was already decrypted, so this
        // test reduces to the message not being decrypted.
        if ((myCertAndKey == null) && !messageDecrypted) {

            result.setValid(false);

            // Example: a message whose recipients have no key in the repository gives the
            // no-private-key error; if a matching key failed key usage, the
            // no-qualified-certificates error is reported instead.
            if (rejected) {
                result.setError(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.cryptography.no.qualified.certificates"), BundleHelper.getInstance().getText("msg.certisigner.cryptography.no.qualified.certificates")));
            } else {
                result.setError(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.cryptography.no.private.key.to.decrypt"), BundleHelper.getInstance().getText("msg.certisigner.cryptography.no.private.key.to.decrypt")));
            }

            return result;
        }

        // Unlike earlier failures, a write error here propagates as a SignerException instead of
        // being stored in the result.
        saveOriginalContent(outputFile);
        logger.trace("Conteudo original gravado em: {}", outputFile.getAbsolutePath());

        result.setValid(true);

        return result;
    }

    private void saveOriginalContent(File file) throws SignerException {

        // ==============================================================================
        // LOG DE MÉTODOS
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // ==============================================================================

        try {

            // Existing content of the output file is overwritten.
            FileOutputStream fos = new FileOutputStream(file);

            // The cast requires the content exposed after a successful decrypt to be raw data.
            PKCS7RawMessage sub = (PKCS7RawMessage) signedEnvelopedMessage.getSubMessage();
            ByteSourceStream in = sub.getByteSource().getReadStream();
            byte[] buffer = new byte[0x10000];
            int k;
            // Full 64 KiB chunks are written while each read fills the buffer; the first short
            // read ends the loop and writes its k bytes. For example, 150000 bytes give two writes
            // of 65536 and a final write of 18928.
            while ((k = in.readBytes(buffer)) == buffer.length) {
                fos.write(buffer);
            }
            fos.write(buffer, 0, k);
            fos.close();

        } catch (Exception ex) {
            throw new SignerException(ex);
        }

    }

    /**
     * Returns the first embedded certificate whose serial number and issuer both match, or null
     * when the message carries none that do.
     */
    private X509CertificateImpl findCertificate(BigInteger serialNumber, Principal recipientIssuer) {

        // ==============================================================================
        // LOG DE MÉTODOS
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // ==============================================================================

        X509Certificate[] certs = signedEnvelopedMessage.getCertificates().getCertificates();
        for (int i = 0; i < certs.length; i++) {
            if (certs[i].getSerialNumber().equals(serialNumber) && certs[i].getIssuerDN().equals(recipientIssuer)) {
                logger.trace("Certificate found.");
                return (X509CertificateImpl) certs[i];
            }
        }

        logger.trace("The search parameters returned no values");
        return null;
    }

}
