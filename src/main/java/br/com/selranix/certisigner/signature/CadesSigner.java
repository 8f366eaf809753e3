/*
 * Builds a policy-based CAdES signature in two stages that share instance state.
 * generateBytesToSign parses and integrity-checks the ETSI policy bytes and prepares CRL, OCSP and
 * signer-certificate repositories. It then checks the signer's chain against the policy and
 * returns the encoded signed attributes that the signature value must cover. signDetailed then
 * inserts an optional external signature value, encodes the message, adds the policy's unsigned
 * attributes, saves the result and reports policy and chain details. The signature object, signer
 * information, signing time, message and provider configuration all live in fields, so the stages
 * must run in that order on one instance without interleaving calls.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.ades.cades.DirectoryReferencedCRLRepository;
import br.com.esec.ades.cades.DirectoryReferencedOCSPRepository;
import br.com.esec.ades.cades.DirectorySignerCertRepository;
import br.com.esec.ades.cades.NotCompleteCertificateChainException;
import br.com.esec.ades.cades.PolicyBaseSigningException;
import br.com.esec.ades.cades.PolicyBasedCadesSignature;
import br.com.esec.ades.cades.UnsuportedAlgorithmException;
import br.com.esec.ades.cades.signingpolicy.ETSIAlgAndLength;
import br.com.esec.ades.cades.signingpolicy.ETSISecurityException;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicyException;
import br.com.esec.ades.cades.signingpolicy.InvalidCertificateChainException;
import br.com.esec.asn1.ASN1ObjectIdentifier;
import br.com.esec.asn1.ByteSourceException;
import br.com.esec.asn1.ByteSourceStream;
import br.com.esec.asn1.EncodingException;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.pkcs.pkcs7.IssuerAndSerialNumberIdentifier;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.pkix.cms.CMSMessageException;
import br.com.esec.pkix.cms.CMSSignedMessage;
import br.com.esec.pkix.cms.CMSSignerInformation;
import br.com.esec.pkix.cms2004.asn1.SignedData;
import br.com.esec.pkix.cms2004.asn1.SignerInfo;
import br.com.esec.pkix.cms2004.asn1.SignerInfos;
import br.com.esec.pkix.tsp.pool.TSAServer;
import br.com.esec.pkix.x509.AlgorithmMap;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.providerconf.SimpleSignatureFactory;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.FileCRLRepository;
import br.com.esec.sdk.crl.OfflineCRLManager;
import br.com.esec.sdk.device.CertificateAndKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CadesSigner extends CmsSignatureProcessor {
    private static Logger logger = LoggerFactory.getLogger(br.com.selranix.certisigner.signature.CadesSigner.class);

    /**
     * Signer information created in configureSigner and handed to addMandatoryUnsignedAttributes
     * in signDetailed, so it is set only after generateBytesToSign has run.
     */
    private CMSSignerInformation cadesSignerInfo = null;
    /**
     * Created in generateBytesToSign from the policy and repositories; signDetailed later reads
     * the policy OID from it and adds unsigned attributes through it.
     */
    private PolicyBasedCadesSignature cadesSignature = null;
    /**
     * Chain and private key fetched from the repository for the chosen signer certificate; chain
     * index 0 is the signer's own certificate, whose signature algorithm name is reused as the
     * signing algorithm.
     */
    private CertificateAndKey certAndKey;
    /**
     * Overwritten in generateBytesToSign with the qualifier looked up from the parsed policy's
     * OID, so the value given to the constructor is replaced there.
     */
    private PolicyQualifier policyQualifier = null;
    /**
     * Raw policy bytes parsed by both generateBytesToSign and getPolicySignatureAlgorithm; the
     * second rejects null with a SignerException.
     */
    private byte[] policyBytes = null;
    /**
     * Null means no commitment value is set on the signature.
     */
    private CommitmentType commitmentType = null;
    /**
     * Static and built on first use, so the offline flag and CRL cache path read by the first call
     * stay in effect for every later instance in the process.
     */
    private static CRLManagerInterface crlManager;

    /**
     * Set by computeSignedAttributes and reused in signDetailed, so the unsigned attributes are
     * added with the same time as the signed SigningTime attribute.
     */
    private Date signingTime = null;

    /**
     * Only stores the inputs; the policy is not parsed here, so bad policy bytes surface only when
     * a signing or lookup method runs.
     */
    CadesSigner(RepositoryInterface iRepository, PolicyQualifier policy, byte[] policyBytes, CommitmentType commitmentType) throws SignerException {
        if(logger.isTraceEnabled()) {
            try {
                // Reflection-based trace of the parameter types; any failure while logging is
                // swallowed so it cannot stop construction.
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        // The inherited repository later supplies the certificate chain, private key, provider
        // configuration and provider name.
        this.repositoryInterface = iRepository;
        this.policyBytes = policyBytes;
        this.policyQualifier = policy;
        this.commitmentType = commitmentType;
    }

    /**
     * Leaves the repository, policy bytes, qualifier and commitment unset.
     */
    CadesSigner() throws SignerException {
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
    }

    /**
     * First signing stage; returns the signed attributes of the new signer. Order: parse and
     * integrity-check the policy, create the shared CRL manager if needed, build the repositories,
     * resolve the policy version, configure commitment and algorithm, check the chain, add a TSA
     * when required, load the message, then compute the signed attributes. The last parameter is
     * forwarded to loadMessage; signDetailed passes its external digest there. Every failure
     * leaves as a SignerException.
     */
    final byte[] generateBytesToSign(String inputContentPath, File inputContent, X509Certificate signerX509Certificate, FileByteSource[] inputFiles, Long signingTimeMillis, byte[] externalSignatureValue) throws SignerException {
        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // Two slots are made when none are passed; signDetailed passes null only when an external
        // digest is given and the input name does not end in .p7s.
        if (inputFiles == null)
            inputFiles = new FileByteSource[2];
        try {

            //Abre a política no formato byte[]
            ETSISignaturePolicy policy = new ETSISignaturePolicy(policyBytes);

            // Checked before anything else so a corrupted policy never reaches the signature
            // object.
            if (!policy.verifyIntegrity()) {
                logger.info("Integridade do Arquivo de Politica: ERRO");
                throw new SignerException(0, 0, 0, "Policy file is corrupted");
            } else {
                Object signerInfo = null;

                if(logger.isTraceEnabled()) {
                    Utilities.printLogMethod(logger, new Object() {
                    }.getClass().getEnclosingMethod());
                }

                // Only the first call builds the manager; the cache directory is created when
                // missing so the file repository has a place to store CRLs, and the
                // configuration's offline flag picks the manager type.
                if (crlManager == null) {
                    File cacheDir = new File(GeneralConfiguration.getInstance().getPathToCrlCache());
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    if (GeneralConfiguration.getInstance().isOfflineMode()) {
                        crlManager = new OfflineCRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
                    } else {
                        crlManager = new CRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
                    }
                }

                //Repositórios utilizados nas operações de CAdES
                DirectoryReferencedOCSPRepository ocspRepository = new DirectoryReferencedOCSPRepository(new File(GeneralConfiguration.getInstance().getPathToOcspRepository()));
                // Each repository is rooted at a directory path taken from the global
                // configuration.
                DirectorySignerCertRepository certRepository = new DirectorySignerCertRepository(new File(GeneralConfiguration.getInstance().getPathToSignerRepository()));
                DirectoryReferencedCRLRepository crlRepository = new DirectoryReferencedCRLRepository(new File(GeneralConfiguration.getInstance().getPathToCRLRepository()));

                //Obtem a versão da política em formato qualificado
                policyQualifier = PolicyQualifier.getPolicyQualifierFromOid(PolicyUtil.getOidFromPolicy(policy));
                // The version URI is handed with the policy to the signature object below.
                String policyVersion = policyQualifier.getVersion().getUri();


                //Inicialização do objeto de assinatura
                cadesSignature = new PolicyBasedCadesSignature(policy, policyVersion, crlManager, crlRepository, ocspRepository, certRepository);

                //Atualiza compromisso
                cadesSignature.setCommitment(commitmentType == null ? null : commitmentType.getValue());

                //obtém o certificado e a chave no repositório
                certAndKey = repositoryInterface.getCertAndKey(signerX509Certificate);

                // The algorithm comes from the signer certificate's own signature algorithm name,
                // not from the policy constraints.
                cadesSignature.setSigningAlgorithm(certAndKey.getCertificateChain()[0].getSigAlgName());
                boolean checkedChain = false;
                // An incomplete chain and a chain the policy rejects produce different
                // SignerException messages.
                try {
                    checkedChain = cadesSignature.checkChainCompliance(certAndKey.getCertificateChain());
                } catch (NotCompleteCertificateChainException nccce) {
                    throw new SignerException(0, 0, 0, "Certificate Chain is not complete");
                }

                if (!checkedChain)
                    throw new SignerException(0, 0, 0, "Certificate Chain is not compatible with choosen policy: " + policyQualifier.getShortDescriptionEnUS());


                //Verifica Politica Requer acesso a um TSA
                if (cadesSignature.tsaIsRequired()) {

                    TSAServer tsaServer = createTsaServer(); // Configura a string de conexão com o servidor de TimeStamp
                    cadesSignature.addTSAConfiguration(tsaServer); // Insere a configuração com os dados do servidor de TimeStamp
                }

                //cria o objeto que representa o pacote PKCS#7 de assinatura
                loadMessage(CMSSignedMessage.class, inputContent, inputContentPath, inputFiles, externalSignatureValue);

                //assina o pacote baseado no objeto CMSSignature e no arquivo
                return computeSignedAttributes(signingTimeMillis);
            }
        } catch (UnsuportedAlgorithmException uae) {
            // An unsupported algorithm is reported as the selected certificate not supporting the
            // selected policy, with codes 31/1/1 and a localized text.
            logger.debug(uae.getMessage(), uae);
            throw new SignerException(31, 1, 1, BundleHelper.getInstance().getText("msg.certisigner.validation.selected.certificate.does.not.support.selected.policy"), uae);
        } catch (SignerException se) {
            // SignerExceptions raised above are logged and rethrown as they are, so the generic
            // handler below does not wrap them again.
            logger.info(se.getTxtDocument());
            logger.debug(se.getMessage(), se);
            throw se; // Caso não seja feita a verificação esta exceção caí na proxima tentando

        } catch (Exception ex) {
            // Any other failure is wrapped with codes 31/1/3 and keeps the original message and
            // cause.
            SignerException ce = new SignerException(31, 1, 3, ex.getMessage(), ex);
            logger.info(ce.getTxtDocument());
            logger.debug(ce.getMessage(), ce);
            throw ce;
        }
    }

    /**
     * Fixes the signing time, registers the signer information and certificates in the message,
     * encodes it and returns the encoded signed attributes of the first SignerInfo that has no
     * signature yet, which is the signer just added; those bytes are what the CMS signature value
     * is computed over.
     */
    private byte[] computeSignedAttributes(Long signingTimeMillis) throws NotCompleteCertificateChainException, InvalidCertificateChainException, UnsuportedAlgorithmException, SignerException, PolicyBaseSigningException, GeneralSecurityException, CMSMessageException, EncodingException {
        if (signingTimeMillis == null) {
            signingTime = new Date(); // Atualiza o SigningTime do PKCS#9

        } else {
            // Converts caller-given epoch milliseconds; e.g. 1000 gives a Date one second after
            // the epoch, while null above means the current time.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(signingTimeMillis);
            signingTime = c.getTime();
        }
        try {
            // Stored in the inherited field so signDetailed encodes the message with the same
            // configuration.
            providerConfiguration = configureSigner(certAndKey, cadesSignature, signedMessage, signingTime);
        } catch (PolicyBaseSigningException tde) {
            throw new SignerException(0, 0, 0, tde.getMessage());
        }

        // Inclui os Certificados na Mensagem
        cadesSignature.addCertificates(signedMessage);


        // The message is encoded so its SignerInfos can be inspected.
        SignedData signedData = (SignedData) signedMessage.getASN1Content(providerConfiguration, false);
        SignerInfos pacoteDeAssinantes = signedData.getSignerInfos();

        SignerInfo assinante = null;
        // Signers already in the message carry a signature value, so the first one whose signature
        // is null is taken as the one being created.
        for (int i = 0; i < pacoteDeAssinantes.size(); i++) {
            if (pacoteDeAssinantes.get(i).getSignature() == null) {
                assinante = pacoteDeAssinantes.get(i);
                break;
            }
        }

        return assinante.getSignedAttrs().getBytes();
    }

    /**
     * Signs with the current time, no external signature value and no external digest.
     */
    public final ResultSignatureGeneration sign(Signature signature, String inputContentPath, String inputContentName, String saveSignedPath, X509Certificate signerX509Certificate) throws SignerException {
        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        // The three trailing nulls select the current signing time, no external signature value
        // and no external digest.
        return signDetailed(signature, inputContentPath, inputContentName, saveSignedPath, signerX509Certificate, null, null, null);
    }

    /**
     * Faz a operação de assinatura do arquivo enviado utilizando o certificado e a
     * configuração de assinatura digital (POLITICA) enviada pelo usuário.
     *
     * @param inputContentPath     String
     * @param inputContentName     String
     * @param saveSignedPath       String
     */
    public final ResultSignatureGeneration signDetailed(Signature signature, String inputContentPath, String inputContentName, String saveSignedPath, X509Certificate signerX509Certificate, Long signingTimeMillis, byte[] externalSignatureValue, byte[] externalDigestCalculatedValue) throws SignerException {
        // Runs generateBytesToSign, then finishes the message and fills the result.
        // externalDigestCalculatedValue goes to generateBytesToSign in its external-value
        // position, while externalSignatureValue is applied here afterwards to the unsigned
        // signer.
        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // The location is both recorded in the result and used below to choose detached or
        // attached encoding.
        SignatureLocation location = signature.getSignatureLocation();
        resultSignature.setSignatureLocation(location); // Insere o tipo da assinatura ATTACHED ou DETACHED
        resultSignature.setOriginalFilePath(inputContentName);
        File inputContent = null;

        FileByteSource[] inputFiles = null;

        // Without an external digest the original document must exist; with one, a file is needed
        // only when the name ends in .p7s in any case, e.g. doc.P7S, and otherwise inputContent
        // and inputFiles stay null.
        if (externalDigestCalculatedValue == null) {
            inputFiles = new FileByteSource[2];
            inputContent = new File(inputContentName);


            if (!inputContent.exists()) {
                throw new SignerException(31, 0, 0, "Original document does not exist: " + inputContentName);
            }

        } else if (inputContentName != null && inputContentName.toLowerCase().endsWith(".p7s")) {
            inputFiles = new FileByteSource[2];
            inputContent = new File(inputContentName);

            if (!inputContent.exists()) {
                throw new SignerException(31, 0, 0, "Original document does not exist: " + inputContentName);
            }
        }

        try {
            //Inicializa o objeto que vai retornar os dados da assinatura
            DetailSignatureGeneration detailSignatureGeneration = new DetailSignatureGeneration();

            //cria o objeto que representa o pacote PKCS#7 de assinatura
            byte[] generatedBytesToSign = generateBytesToSign(inputContentPath, inputContent, signerX509Certificate, inputFiles, signingTimeMillis, externalDigestCalculatedValue);

            // Trace output lists the bytes as signed decimal values and again as Base64; e.g. byte
            // 0x80 prints as -128.
            if(logger.isTraceEnabled()){
                if(generatedBytesToSign != null) {
                    StringBuffer text = new StringBuffer("sD:generatedBytesToSign: ");
                    for(int b = 0; b < generatedBytesToSign.length; b++){
                        text.append(generatedBytesToSign[b]+ " ");
                    }
                    logger.trace(text.toString());
                    logger.trace("sD:Base64generatedBytesToSign: "+ Base64.encodeBase64String(generatedBytesToSign));
                }else{
                    logger.trace("sD:generatedBytesToSign: is null");
                }

            }


            //assina o pacote baseado no objeto CMSSignature e no arquivo
            if (externalSignatureValue != null && externalSignatureValue.length > 0) {

                // The external value goes to the first signer information without a signature, the
                // same signer chosen in computeSignedAttributes.
                for (int i = 0; i < signedMessage.getSignerInformation().size(); i++) {
                    if (((CMSSignerInformation) signedMessage.getSignerInformation().get(i)).getSignatureValue() == null) {
                        ((CMSSignerInformation) signedMessage.getSignerInformation().get(i)).setSignatureValue(externalSignatureValue);
                        break;
                    }
                }
            }

            boolean isDetached = false;
            if (location == SignatureLocation.DETACHED) {
                isDetached = true;
            }
            // Only DETACHED produces a detached message; every other location keeps the content
            // inside it.
            signedMessage.setDetachedSignature(isDetached);
            // Encoded with the provider configuration from computeSignedAttributes before the
            // unsigned attributes are added.
            signedMessage.getEncodedByteSource(providerConfiguration);
            FileByteSource contentBS = null;
            File content = null;
            String policyOid = cadesSignature.getSignPolicy().getSignPolicyIdentifier().toString();
            // Only policies whose OID starts with this prefix get a content source for the
            // unsigned attributes; with no content path, the message's encapsulated content is
            // first written to a temporary file and read from there.
            if (policyOid.startsWith("2.16.76.1.7.1.5")) {
                String filePath = inputContentPath;

                if (inputContentPath == null) {
                    content = File.createTempFile("docsigner", ".tmp");
                    CadesSigner.writeMessageToFile((CMSSignedMessage) signedMessage, content);
                    filePath = content.getAbsolutePath();
                }
                contentBS = new FileByteSource(new File(filePath));
            }

            // contentBS is null for every other policy.
            cadesSignature.addMandatoryUnsignedAttributes(signedMessage, cadesSignerInfo, contentBS, signingTime);

            // The name passed on is the input name with .p7s appended, e.g. report.pdf gives
            // report.pdf.p7s.
            saveSignedFile(saveSignedPath, inputContentName + ".p7s", location);

            // Closed only after the unsigned attributes, which read contentBS, have been added;
            // the temporary file exists only when no content path was given.
            if (contentBS != null) {
                contentBS.close();
                if (content != null) {
                    content.delete();
                }
            }

            detailSignatureGeneration.setPolicyId(policyOid);
            logger.info("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.policy") + ": " + policyOid);
            detailSignatureGeneration.setPolicyIdDescription(PolicyUtil.getPolicyOIDDescription(policyOid));

            //Pasando os dados do certicado para o objeto resultante
            X509CertificateImpl[] chain = repositoryInterface.getCertAndKey(signerX509Certificate).getCertificateChain();
            //Percorre a cadeia de certificados inserindo os dados na lista
            List<CertificateInformation> certInfoList = new ArrayList<CertificateInformation>();
            for (int i = 0; i < chain.length; i++) {
                certInfoList.add(CertificateParser.parseCertificate(chain[i]));
            }

            // Index 0 is the signer, the last entry is marked root and entries 1 to n-1 become its
            // chain; e.g. three certificates give the signer plus two chain entries with the third
            // flagged root, and a single certificate flags the signer itself as root with an empty
            // chain.
            CertificateInformation certificateInformation = certInfoList.get(0);
            certInfoList.get(certInfoList.size() - 1).setRoot(true);
            certificateInformation.setCertificateChain(certInfoList.subList(1, certInfoList.size()));
            detailSignatureGeneration.setSignerCertificate(certificateInformation);


            //preenche os dados da assinatura a partir do primeiro SignerInformation
            fillSignatureInfo(signedMessage.getSignerInformation(0), detailSignatureGeneration);

            // Reached only when every step above succeeded; any exception skips it.
            detailSignatureGeneration.setValid(true);
            resultSignature.addDetail(detailSignatureGeneration);

            // Sources are closed and set to null here, so the finally block skips them and closes
            // only those still set after a failure.
            if (inputFiles != null) {
                for (int i = 0; i < inputFiles.length; i++) {
                    if (inputFiles[i] != null) {
                        inputFiles[i].close();
                        inputFiles[i] = null;
                    }
                }
            }
            // The inherited message is released once the signature is complete.
            signedMessage = null;
        } catch (SignerException se) {
            logger.info(se.getTxtDocument());
            logger.debug(se.getTxtDocument(), se);
            throw se;
        } catch (CMSMessageException me) {
            String msgerro = me.getMessage();
            // When the stack trace contains the provider's invalid-algorithm text, the message is
            // replaced with explanatory guidance for that case.
            if (ExceptionUtils.getStackTrace(me).indexOf("java.security.SignatureException: Algoritmo inv\u00E1lido especificado") != -1) {

                msgerro = "To produce signatures with SHA-256 algorithm using A1 certificate with CAPI, it is necessary to run Certutil.exe as described in the product release notes. Please contact your administrator.";

            }
            // CMS failures are wrapped with codes 31/1/2.
            SignerException tde = new SignerException(31, 1, 2, msgerro, me);
            logger.info(tde.getTxtDocument());
            logger.debug(tde.getTxtDocument(), tde);
            throw tde;
        } catch (Exception ex) {
            // Any other failure is wrapped with codes 31/1/3.
            SignerException tde = new SignerException(31, 1, 3, ex.getMessage(), ex);
            logger.info(tde.getTxtDocument());
            logger.debug(tde.getTxtDocument(), tde);
            throw tde;
        } finally {
            // Closes both input slots when an exception left them open.
            if (inputFiles != null) {
                if (inputFiles[0] != null) {
                    inputFiles[0].close();
                }
                if (inputFiles[1] != null) {
                    inputFiles[1].close();
                }
            }
        }

        // Reached only when the try block completes without throwing.
        resultSignature.setValid(true);

        return resultSignature;
    }

    /**
     * Copies the encapsulated content in 64 KiB chunks: full buffers are written inside the loop
     * and the last partial read after it; e.g. 70000 bytes give one 65536-byte write and one
     * 4464-byte write.
     */
    private static void writeMessageToFile(CMSSignedMessage signedMessage, File file) throws ByteSourceException, IOException, EncodingException, GeneralSecurityException {
        FileOutputStream fos = new FileOutputStream(file);
        ByteSourceStream hugeStream = signedMessage.getSubMessage().getByteSource().getReadStream();
        byte[] buffer = new byte[65536];
        int pos = 0;
        while ((pos = hugeStream.readBytes(buffer)) == buffer.length) {
            fos.write(buffer);
        }
        fos.write(buffer, 0, pos);
        fos.close();
    }

    /**
     * Creates signer information for the chain's first certificate and lets the policy set the
     * chain and mandatory signed attributes. It adds SigningTime, sets the digest and signature
     * algorithms and the private key, then registers the signer in the message. It returns the
     * repository's provider configuration with cipher and signature factories bound to the
     * repository's provider name.
     */
    private PKCS7ProviderConfiguration configureSigner(CertificateAndKey certAndKey, PolicyBasedCadesSignature cadesSignature, SignedMessageCMSInterface msg, Date signingTime) throws PolicyBaseSigningException, NotCompleteCertificateChainException, InvalidCertificateChainException, UnsuportedAlgorithmException {
        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        this.cadesSignerInfo = new CMSSignerInformation(new IssuerAndSerialNumberIdentifier(certAndKey.getCertificateChain()[0]));


        // The time given here is the same one written into the SigningTime attribute below.
        cadesSignature.setSignerCertificateChain(certAndKey.getCertificateChain(), signingTime);
        cadesSignature.addMandatoryAttributes(this.cadesSignerInfo);
        SigningTimeAttribute signingTimeAttr = new SigningTimeAttribute(signingTime);
        cadesSignature.addOptionalSignedAttributes(this.cadesSignerInfo, signingTimeAttr);

        // The digest algorithm comes from the policy-based signature, the signature algorithm from
        // the signer certificate.
        this.cadesSignerInfo.setMessageDigestAlgorithm(cadesSignature.getDigestAlgorithm());
        this.cadesSignerInfo.setSignatureAlgorithm(certAndKey.getCertificateChain()[0].getSigAlgName());

        try {
            this.cadesSignerInfo.setPrivateKey(certAndKey.getPrivateKey());
        } catch (NullPointerException e) {
        }
        // A default configuration is kept only when no repository is set; otherwise the
        // repository's configuration replaces it.
        PKCS7ProviderConfiguration providerConfiguration = new PKCS7ProviderConfiguration();
        if (this.repositoryInterface != null)
            providerConfiguration = repositoryInterface.getPKCS7ProviderConf();

        providerConfiguration.setSignEnvMsgEncCipherFactory(new SimpleCipherFactory(repositoryInterface.getProviderName()));
        providerConfiguration.setSignerInfoSignatureFactory(new SimpleSignatureFactory(repositoryInterface.getProviderName()));

        // Added last, so the signer joins the message fully configured.
        msg.addSignerInformation(this.cadesSignerInfo);

        return providerConfiguration;
    }

    /**
     * Returns the algorithm name mapped from the first signer algorithm constraint in the
     * policy. It needs the policy bytes given to the constructor.
     */
    public final String getPolicySignatureAlgorithm() throws SignerException {
        String signatureAlgorithm;
        //Código para pegar o algoritmo utilizado na assinatura a partir da política
        if(logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // Checked first so a missing policy gives a clear message instead of a parser error.
        if (policyBytes == null) {
            throw new SignerException(0, 0, 0, "Policy can't be null");
        }

        ETSISignaturePolicy policy;
        // Each of the three parsing exceptions is wrapped unchanged in a SignerException.
        try {
            policy = new ETSISignaturePolicy(policyBytes);
        } catch (ETSISignaturePolicyException e) {
            throw new SignerException(e);
        } catch (ETSISecurityException e) {
            throw new SignerException(e);
        } catch (EncodingException e) {
            throw new SignerException(e);
        }

        // Only the first signer algorithm constraint is used; its OID is turned into an algorithm
        // name through the library's algorithm map.
        ETSIAlgAndLength algAndLength = (ETSIAlgAndLength) (policy.getValidationPolicy().getCommonRules().getAlgorithmConstraintSet().getSignerAlgorithmConstraints().get(0));
        ASN1ObjectIdentifier algOID = algAndLength.getAlgID();
        signatureAlgorithm = AlgorithmMap.getInstance().getAlgorithm(algOID.toString());
        return signatureAlgorithm;
    }

}
