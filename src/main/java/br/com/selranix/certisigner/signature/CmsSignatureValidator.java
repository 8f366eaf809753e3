/*
 * Validates CMS signatures that are embedded in the message, detached with the original content
 * supplied separately, or supplied as separate signature bytes. PKCS#7 messages and input that
 * does not parse as CMS are handed to the parent validator. Most entry points end in
 * validateSourcesWithSignature, which parses the input into the inherited signedMessage, records
 * attached or detached on the inherited result, and then calls validateAttachedSource. That method
 * checks each signer, either against the ETSI signature policy named in its signed attributes or
 * directly against its certificate and key, and adds one detail per signer to result. The CRL
 * manager and the three directory repositories are static, built lazily from GeneralConfiguration
 * and shared by every instance.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.util.ByteArrayWrapper;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.ades.cades.DirectoryReferencedCRLRepository;
import br.com.esec.ades.cades.DirectoryReferencedOCSPRepository;
import br.com.esec.ades.cades.DirectorySignerCertRepository;
import br.com.esec.ades.cades.IReferencedCRLRepository;
import br.com.esec.ades.cades.IReferencedOCSPRepository;
import br.com.esec.ades.cades.ISignerCertificateRepository;
import br.com.esec.ades.cades.PolicyBasedCadesVerificationResult;
import br.com.esec.ades.cades.PolicyBasedCadesVerifier;
import br.com.esec.ades.cades.SigningRulesException;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicyException;
import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.asn1.ByteSource;
import br.com.esec.asn1.ByteSourceException;
import br.com.esec.asn1.DecodingException;
import br.com.esec.asn1.EncodingException;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.j128.J128;
import br.com.esec.pkcs.pkcs7.IssuerAndSerialNumberIdentifier;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.pkix.cms.CMSMessage;
import br.com.esec.pkix.cms.CMSMessageException;
import br.com.esec.pkix.cms.CMSSignedMessage;
import br.com.esec.pkix.cms.CMSSignerInformation;
import br.com.esec.pkix.etsi.ETSISignaturePolicyAttribute;
import br.com.esec.pkix.etsi.ETSISignaturePolicyId;
import br.com.esec.pkix.tsp.pool.TSAServer;
import br.com.esec.pkix.x509.X509Attribute;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.FileCRLRepository;
import br.com.esec.sdk.crl.OfflineCRLManager;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * CMS (Cryptographic Message Syntax) signature validator.
 *
 */
final class CmsSignatureValidator extends CmsValidator {

    private static Logger logger = LoggerFactory.getLogger(CmsSignatureValidator.class);
    /**
     * Qualifier of the policy used by the signer currently being checked; validateAttachedSource
     * overwrites it for each signer with a policy and reads it there to get the policy URL.
     */
    private PolicyQualifier policyQualifier = null;
    /**
     * Built on the first CMS validation in this JVM and never rebuilt, so the offline or online
     * choice made then sticks for later calls even if the configuration changes.
     */
    private static CRLManagerInterface crlManager;
    /**
     * Repositories passed to the policy verifier; initRepositories creates each one only while it
     * is null, so the configured directory paths are read once per JVM.
     */
    private static IReferencedOCSPRepository ocspRepository = null;
    private static ISignerCertificateRepository signerCertificateRepository = null;
    private static IReferencedCRLRepository crlRepository = null;

    /**
     * Constructor simply passes parameter to the parent class.
     *
     * @param smcmsi the signed message
     * @throws SignerException
     *
     */
    CmsSignatureValidator(SignedMessageCMSInterface smcmsi) throws SignerException {
        // The parent keeps the signed message; the shared repositories are then prepared exactly
        // as in the no-argument constructor.
        super(smcmsi);
        // Trace logging finds this constructor's parameter types through an anonymous class; any
        // reflection failure is swallowed so logging can never stop construction.
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }

        initRepositories();

    }

    /**
     * Constructor
     *
     * @throws SignerException
     */
    CmsSignatureValidator() throws SignerException {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }

        // Registers the J128 provider only when no provider of that name exists, so building many
        // validators does not add it repeatedly.
        if (Security.getProvider("J128") == null) {
            Security.addProvider(new J128());
        }

        initRepositories();

    }

    /**
     * Lazily creates the OCSP, signer-certificate and CRL directory repositories from the
     * configured paths; a repository that already exists is reused as is.
     */
    private static void initRepositories() throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (ocspRepository == null) {
            ocspRepository = new DirectoryReferencedOCSPRepository(new File(GeneralConfiguration.getInstance().getPathToOcspRepository()));
        }

        if (signerCertificateRepository == null) {
            signerCertificateRepository = new DirectorySignerCertRepository(new File(GeneralConfiguration.getInstance().getPathToSignerRepository()));
        }

        if (crlRepository == null) {
            crlRepository = new DirectoryReferencedCRLRepository(new File(GeneralConfiguration.getInstance().getPathToCRLRepository()));
        }
    }

    @Override
    public final ResultSignatureValidation validateSources(ByteSource mensagem, ByteSource conteudoOriginal, CertificateManager certificateManager) throws SignerException {
        // A null signature means the CMS structure is expected inside the message itself.
        return validateSourcesWithSignature(mensagem, conteudoOriginal, certificateManager, null);
    }

    @Override
    public final ResultSignatureValidation validateSourcesWithSignature(ByteSource mensagem, ByteSource conteudoOriginal, CertificateManager certificateManager, byte[] assinatura) throws SignerException {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        // Without a caller-supplied manager, the signature certificate manager from the
        // reliable-certificates repository is used.
        if (certificateManager == null) {
            certificateManager = RepositoryServiceFactory.
                    getReliableCertificatesRepositoryInstance().
                    getSignatureCertificateManager();
        }

        try {

            try {

                // When signature bytes are given separately, the message is parsed together with
                // them, and the message itself is later passed on as the signed content.
                if (assinatura != null) {

                    ByteArrayWrapper assinaturaWrapper = new ByteArrayWrapper(assinatura);

                    // CMS use is forced before each parse; validateAttachedSource sets it again
                    // and turns it off in its finally block.
                    CMSMessage.setForceCMSUse(true);

                    signedMessage = (CMSSignedMessage) CMSMessage.getCMSInstance(mensagem, assinaturaWrapper);

                } else {

                    CMSMessage.setForceCMSUse(true);

                    signedMessage = (CMSSignedMessage) CMSMessage.getCMSInstance(mensagem);

                }
            } catch (CMSMessageException e) {
                // Input that is not a CMS message is not treated as an error here; the parent's
                // standard validation handles it with the same arguments.
                logger.info("Validando assinatura com a cadeia de validação padrão. (1)");
                return super.validateSourcesWithSignature(mensagem, conteudoOriginal, certificateManager, assinatura);
            }

            if (assinatura == null) {
                // The location is written to result before validateAttachedSource runs because
                // that method reads it to set the verifier's detached flag.
                if (signedMessage.isDetachedSignature()) {

                    result.setSignatureLocation(SignatureLocation.DETACHED);

                    if (conteudoOriginal == null) {

                        // A detached signature cannot be checked without its content, so this
                        // fails before any verification.
                        String erro = BundleHelper.getInstance().getText("msg.certisigner.validation.detached.signed.document.please.use.method.that.passes.original.document.to.validate");
                        SignerException se = new SignerException(0, 0, 0, erro);
                        throw new SignerException(0, 0, 0, se.getLocalizedMessage(), se);

                    } else {

                        try {
                            // The original content is attached to the parsed message and the
                            // message is marked not detached, while result keeps DETACHED for the
                            // verifier.
                            signedMessage.setDetachedContent(conteudoOriginal);
                        } catch (DecodingException e) {
                            logger.error(e.getMessage(), e);
                            throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
                        }

                        signedMessage.setDetachedSignature(false);

                        // The original content goes in as the message argument and null as the
                        // manager, so validateAttachedSource resolves the default manager itself.
                        result = validateAttachedSource(conteudoOriginal, null);

                    }

                } else {

                    result.setSignatureLocation(SignatureLocation.ATTACHED);

                    // For an attached signature no external content is passed; the content comes
                    // from the message.
                    result = validateAttachedSource(null, null);

                }
            } else {
                result.setSignatureLocation(SignatureLocation.DETACHED);
                // With separate signature bytes the location is always DETACHED and the message is
                // the content to verify.
                result = validateAttachedSource(mensagem, null);
            }

        } catch (Exception ex) {

            // Every failure, including a SignerException raised above, is wrapped in a new
            // SignerException carrying the original as its cause.
            throw new SignerException(0, 0, 0, ex.getLocalizedMessage(), ex);
        }

        return result;
    }

    @Override
    public final ResultSignatureValidation validateAttachedSource(ByteSource mensagem, CertificateManager certificateManager) throws ByteSourceException, EncodingException, IOException, GeneralSecurityException, ByteSourceException, EncodingException, IOException, GeneralSecurityException, SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        
        // The detached flag depends only on the location already stored on result, so callers must
        // set it before calling this method.
        boolean detached = false;
        if (result.getSignatureLocation() == SignatureLocation.DETACHED) {
            detached = true;
        }

        if (certificateManager == null) {
            certificateManager = RepositoryServiceFactory.
                    getReliableCertificatesRepositoryInstance().
                    getSignatureCertificateManager();
        }

        // PKCS#7 messages take the parent's validation path and skip the CRL setup and per-signer
        // loop below.
        if (signedMessage instanceof PKCS7SignedMessage) {
            logger.info("Validando assinatura com a cadeia de validação padrão. (2)");
            return super.validateAttachedSource(mensagem, certificateManager);
        }

        try {

            CMSMessage.setForceCMSUse(true);

            if (logger.isTraceEnabled()) {
                Utilities.printLogMethod(logger, new Object() {
                }.getClass().getEnclosingMethod());
            }

            // Created once: the cache directory is made if missing, and the configured offline
            // mode picks an offline or an online CRL manager over the same file repository.
            if (crlManager == null) {

                File directoryCrlCache = new File(GeneralConfiguration.getInstance().getPathToCrlCache());

                if (!directoryCrlCache.exists()) {
                    directoryCrlCache.mkdirs();
                }

                if (GeneralConfiguration.getInstance().isOfflineMode()) {
                    crlManager = new OfflineCRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
                } else {
                    crlManager = new CRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
                }

            }

            // Each signer of the message gets its own detail; a detail is only added to result
            // when no exception leaves its iteration.
            int size = signedMessage.getSignerInformation().size();

            for (int index = 0; index < size; index++) {
                CMSSignerInformation signerInformation = (CMSSignerInformation) signedMessage.getSignerInformation(index);
                // The cast requires each signer to be identified by issuer and serial number,
                // which are then used to look up its certificate.
                IssuerAndSerialNumberIdentifier signerIdentifier = (IssuerAndSerialNumberIdentifier) signerInformation.getSignerIdentifier();

                X509CertificateImpl signerCertificate = this.findSignerCertificate(signerIdentifier.getSerialNumber(), signerIdentifier.getIssuer(), signedMessage);

                DetailSignatureValidation detail = new DetailSignatureValidation();
                // A detail starts valid and is set invalid by any failed check below.
                detail.setValid(true);

                if (signerCertificate != null) {
                    // This parsed certificate object is both attached to the detail and later
                    // given the CA chain, so the chain appears on the detail too.
                    CertificateInformation certificateInformation = CertificateParser.parseCertificate(signerCertificate);
                    detail.setSignerCertificate(certificateInformation);
                    logger.debug(BundleHelper.getInstance().getText("msg.certisigner.validation.signer") + "({})", index);
                    logger.debug("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.name") + ": " + signerCertificate.getSubject().getFirst(X509Principal.COMMON_NAME));

                    fillSignatureInfo(signerInformation, detail);

                    if (hasSignaturePolicy(signerInformation)) {
                        logger.debug("Assinado com politica");
                        ETSISignaturePolicy signaturePolicy = null;

                        if (logger.isTraceEnabled()) {
                            Utilities.printLogMethod(logger, new Object() {
                            }.getClass().getEnclosingMethod());
                        }

                        // The policy attribute must be present among the signed attributes,
                        // otherwise validation of the whole message stops with an error.
                        X509Attribute signaturePolicyAttr = signerInformation.getSignedAttributes().getAttribute(ETSISignaturePolicyAttribute.OID);
                        if (signaturePolicyAttr == null) {
                            throw new SignerException(0, 0, 0, BundleHelper.getInstance().getText("msg.certisigner.validation.it.was.not.possible.getting.policy.id.from.signature"));
                        }

                        ETSISignaturePolicyId sigPolicyIdentifier = ((ETSISignaturePolicyAttribute) signaturePolicyAttr).getSignaturePolicyId();

                        // The signer's policy OID selects the policy file to load; the qualifier
                        // is then worked out again from the OID inside the loaded policy, and its
                        // version URI becomes the policy URL.
                        this.policyQualifier = PolicyQualifier.getPolicyQualifierFromOid(sigPolicyIdentifier.getSigPolicyId());

                        signaturePolicy = loadPolicy(PolicyQualifier.getPolicyQualifierFromOid(sigPolicyIdentifier.getSigPolicyId()));

                        policyQualifier = PolicyQualifier.getPolicyQualifierFromOid(PolicyUtil.getOidFromPolicy(signaturePolicy));

                        String url = policyQualifier.getVersion().getUri();

                        // Failing to set the policy URL is only logged and verification goes on.
                        try {
                            signaturePolicy.setPolicyURL(url);
                        } catch (ETSISignaturePolicyException ex) {
                            logger.debug(ex.getMessage());
                        }

                        // The policy OID and its description are copied onto the detail from the
                        // same signed attribute.
                        X509Attribute signaturePolicyAttrImpl = signerInformation.getSignedAttributes().getAttribute(ETSISignaturePolicyAttribute.OID);
                        if (signaturePolicyAttrImpl != null) {
                            ETSISignaturePolicyId sigPolicyIdentifierOid = ((ETSISignaturePolicyAttribute) signaturePolicyAttrImpl).getSignaturePolicyId();
                            detail.setPolicyId(sigPolicyIdentifierOid.getSigPolicyId());
                            logger.debug("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.policy") + ": " + sigPolicyIdentifierOid.getSigPolicyId());
                            detail.setPolicyIdDescription(PolicyUtil.getPolicyOIDDescription(sigPolicyIdentifierOid.getSigPolicyId()));
                        }

                        try {
                            // A verifier is built for each signer, sharing the static CRL manager
                            // and repositories with all other validations.
                            PolicyBasedCadesVerifier policyVerifier = new PolicyBasedCadesVerifier(
                                    certificateManager,
                                    crlManager,
                                    crlRepository, //IReferencedCRLRepository
                                    ocspRepository, //IReferencedOCSPRepository
                                    signerCertificateRepository //ISignerCertificateRepository
                            );

                            TSAServer tsaServer = createTsaServer();
                            PolicyBasedCadesVerificationResult verificationResult = null;

                            try {
                                // The message argument is the external content for detached
                                // signatures and null for attached ones; the detached flag comes
                                // from result's location.
                                verificationResult = policyVerifier.verify(signedMessage, signedMessage.getSignerInformation(index), mensagem, signaturePolicy, tsaServer, detached);

                                // When verification fails only because unsigned attributes are
                                // missing, the verifier is asked to complete the message, and its
                                // result replaces the first one.
                                if (!verificationResult.isOK() && verificationResult.isMissingUnsignedAttributes()) {
                                    verificationResult = policyVerifier.completeMessage(verificationResult, signaturePolicy, signedMessage.getSignerInformation(index), signedMessage, mensagem);
                                }

                                X509CertificateImpl[] certificatesChain;
                                //le certificados de CA
                                if ((certificatesChain = verificationResult.getCaChain()) != null) {
                                    List<CertificateInformation> certsInfos = new ArrayList<CertificateInformation>();
                                    for (int i = 0; i < certificatesChain.length; i++) {
                                        certsInfos.add(CertificateParser.parseCertificate(certificatesChain[i]));
                                    }
                                    CertificateInformation rootCertificate = certsInfos.get(certsInfos.size() - 1);
                                    rootCertificate.setRoot(true);
                                    certificateInformation.setCertificateChain(certsInfos);
                                }

                                if (verificationResult.isOK()) {
                                    logger.debug("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.policy.validation.ok"));

                                    if (verificationResult.isMessageCompletedByVerifier()) {
                                        logger.debug("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.document.policy.complemented"));
                                    }

                                } else {
                                    // A policy failure keeps the loop going: the detail is marked
                                    // invalid and each detected failure becomes an error message
                                    // on it.
                                    detail.setValid(false);

                                    SigningRulesException[] failure = verificationResult.getDetectedFailure();
                                    addFailures(detail, failure);

                                    logger.debug("   " + BundleHelper.getInstance().getText("msg.certisigner.validation.policy.validation.error"));

                                    logger.debug("   ---- " + BundleHelper.getInstance().getText("msg.certisigner.validation.error.details") + " ---");

                                    logFailures(failure);

                                    logger.debug("   ----       " + BundleHelper.getInstance().getText("msg.certisigner.validation.end") + "       ---");
                                }

                            } catch (Exception e) {

                                // Any exception during verification ends the whole validation with
                                // a SignerException, so this signer's detail is never added to
                                // result.
                                logger.info(BundleHelper.getInstance().getText("msg.certisigner.validation.state.error") + "\n\n");
                                logger.error(e.getMessage(), e);
                                throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
                            }

                        } catch (Exception ex) {
                            // The outer handler marks the detail invalid and wraps the exception
                            // again before rethrowing.
                            detail.setValid(false);
                            logger.debug(BundleHelper.getInstance().getText("msg.certisigner.validation.state.error") + "\n\n");
                            logger.error(ex.getMessage(), ex);
                            throw new SignerException(0, 0, 0, ex.getLocalizedMessage(), ex);
                        }
                    } else {
                        try {

                            // Without a policy, the signer's certificate is checked against the
                            // certificate manager (chain and CRL), then the signature against its key.
                            if (mensagem != null) {
                                signedMessage.setDetachedContent(mensagem);
                            }
                            // A rejected certificate marks the detail invalid and records only the
                            // first error description, but the signature is still verified
                            // afterwards.
                            ResultCertificateValidation rcv = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO).validateCertificate(signerCertificate, certificateManager);
                            if (!rcv.isOk()) {
                                detail.setValid(false);
                                detail.addErrorMessage(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.validation.signer.certificate.not.valid"), rcv.getErrorDescription()[0]));
                            }

                            // The signature is verified with the signer certificate's public key;
                            // any exception here aborts validation through the handler below.
                            signedMessage.verifySignature(signerInformation, signerCertificate.getPublicKey());

                            logger.debug(BundleHelper.getInstance().getText("msg.certisigner.validation.state.ok"));

                        } catch (Exception ex) {

                            detail.setValid(false);
                            logger.error(BundleHelper.getInstance().getText("msg.certisigner.validation.state.error"));
                            logger.error(ex.getMessage(), ex);

                            throw new SignerException(0, 0, 0, ex.getLocalizedMessage(), ex);

                        }

                    }

                } else {
                    // A signer whose certificate cannot be found is recorded as invalid with a
                    // not-found message instead of aborting the loop.
                    detail.setValid(false);
                    detail.addErrorMessage(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.validation.signer.certificate.not.found"), BundleHelper.getInstance().getText("msg.certisigner.validation.signer.certificate.not.found")));
                }

                result.addDetail(detail);

            }
        } finally {

            // Turns off forced CMS use on every exit from the loop, normal or exceptional.
            CMSMessage.setForceCMSUse(false);
        }

        return result;
    }

    /**
     * Adds each policy failure message to the detail under the unknown message id; a null array
     * adds nothing.
     */
    private static void addFailures(DetailSignatureValidation detail, SigningRulesException[] failure) {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (failure != null) {
            for (SigningRulesException srException : failure) {
                detail.addErrorMessage(new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID), srException.getMessage()));
            }
        }
    }

    /**
     * Writes each failure message at debug level, after addFailures has already stored them on the
     * detail.
     */
    private static void logFailures(SigningRulesException[] failure) {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        for (int i = 0; i < failure.length; i++) {
            logger.debug("   - " + failure[i].getMessage());
        }

    }

    /**
     * Loads the ETSI policy file for the qualifier's version; a load or integrity-check exception
     * becomes a SignerException.
     */
    private static ETSISignaturePolicy loadPolicy(PolicyQualifier policyQualifier) throws SignerException {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        ETSISignaturePolicy signaturePolicy = null;
        try {
            signaturePolicy = new ETSISignaturePolicy(PolicyUtil.loadResource(policyQualifier.getVersion()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(e);
        }

        try {
            // A failed integrity check is only logged; the policy is still returned and used for
            // verification.
            if (signaturePolicy.verifyIntegrity()) {
                logger.debug("Integridade do Arquivo de Politica: OK");
            } else {
                logger.debug(BundleHelper.getInstance().getText("msg.certisigner.validation.policy.file.integrity.error"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(e);
        }

        return signaturePolicy;
    }

    @Override
    public final ResultSignatureValidation validateFile(String inputFilePath, String originalFilePath, CertificateManager certificateManager) throws SignerException {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        // PKCS#7 messages always use the parent's file validation, whatever paths are given.
        if (signedMessage instanceof PKCS7SignedMessage) {
            return super.validateFile(inputFilePath, originalFilePath, certificateManager);
        }

        // A null original path means the signature is attached, so only the signed file is read.
        if (originalFilePath == null) {
            //é um arquivo attached
            return this.validateAttachedFile(inputFilePath, certificateManager);

        } else {

            ResultSignatureValidation result = null;
            ByteSource mensagem;
            ByteSource conteudoOriginal;
            // Both files must exist before any parsing; a missing one fails with its path in the
            // message.
            File inputFile = new File(inputFilePath);
            if (!inputFile.exists()) {
                String message = BundleHelper.getInstance().getText("msg.certisigner.validation.document.verify.does.not.exist") + ": " + inputFilePath;
                throw new SignerException(0, 0, 0, message);
            }

            File originalFile = new File(originalFilePath);
            if (!originalFile.exists()) {
                String message = BundleHelper.getInstance().getText("msg.certisigner.validation.document.verify.does.not.exist") + ": " + originalFilePath;
                throw new SignerException(0, 0, 0, message);
            }

            // Both files are opened as byte sources and closed after validateSources returns.
            mensagem = new FileByteSource(inputFile);
            conteudoOriginal = new FileByteSource(originalFile);

            result = validateSources(mensagem, conteudoOriginal, certificateManager);
            ((FileByteSource) mensagem).close();
            ((FileByteSource) conteudoOriginal).close();

            return result;
        }

    }

    @Override
    public final ResultSignatureValidation validateBytesWithSource(byte[] mensagem, FileByteSource conteudoOriginal, CertificateManager certificateManager) throws SignerException {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        //é um arquivo attached
        if (conteudoOriginal == null) {
            // Without original content the bytes are treated as an attached signature; the PKCS#7
            // check below only applies to the detached case.
            return this.validateAttachedBytes(mensagem, certificateManager);

        } else {

            if (signedMessage instanceof PKCS7SignedMessage) {
                return super.validateBytesWithSource(mensagem, conteudoOriginal, certificateManager);
            }

            // The signed bytes are wrapped as a byte source so both inputs follow the source-based
            // validation.
            return validateSources(new ByteArrayByteSource(mensagem), conteudoOriginal, certificateManager);

        }

    }
    
    @Override
    public final ResultSignatureValidation validateBytesWithOriginal(byte[] mensagem, byte[] conteudoOriginal, CertificateManager certificateManager) throws SignerException {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        //é um arquivo attached
        if (conteudoOriginal == null) {
            // A null original array means the signature is attached and the bytes hold the content
            // too.
            return this.validateAttachedBytes(mensagem, certificateManager);

        } else {

            if (signedMessage instanceof PKCS7SignedMessage) {
                return super.validateBytesWithOriginal(mensagem, conteudoOriginal, certificateManager);
            }

            // Both arrays are wrapped as byte sources and validated as message plus detached
            // content.
            return validateSources(new ByteArrayByteSource(mensagem), new ByteArrayByteSource(conteudoOriginal), certificateManager);

        }

    }

    /**
     * Validates a file either with separate signature bytes, treating the file as the content, or
     * as a CMS message on its own; the default certificate manager is always used.
     */
    public final ResultSignatureValidation validateFileWithSignature(String inputFilePath, byte[] assinatura) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        ResultSignatureValidation result = null;
        FileByteSource mensagem;
        File inputFile = new File(inputFilePath);
        if (!inputFile.exists()) {
            String message = BundleHelper.getInstance().getText("msg.certisigner.validation.document.verify.does.not.exist") + ": " + inputFilePath;
            throw new SignerException(0, 0, 0, message);
        }

        // The path is stored on the validator's result field before validation; the local result
        // variable holds whatever the validation returns.
        this.result.setProcessedFilePath(inputFilePath);

        mensagem = new FileByteSource(inputFile);

        if (assinatura != null) {
            result = validateSourcesWithSignature(mensagem, null, null, assinatura);
            mensagem.close();
        } else {
            result = validateSources(mensagem, null, null);
            mensagem.close();
        }

        return result;
    }

    /**
     * Validates a single signed file with the default certificate manager and no external content,
     * so a detached signature without content is rejected.
     */
    public final ResultSignatureValidation validateFile(String inputFilePath) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        ResultSignatureValidation result = null;
        FileByteSource mensagem;
        File inputFile = new File(inputFilePath);
        if (!inputFile.exists()) {
            String message = BundleHelper.getInstance().getText("msg.certisigner.validation.document.verify.does.not.exist") + ": " + inputFilePath;
            throw new SignerException(0, 0, 0, message);
        }

        this.result.setProcessedFilePath(inputFilePath);
        mensagem = new FileByteSource(inputFile);
        result = validateSources(mensagem, null, null);
        mensagem.close();
        return result;
    }

    /**
     * Validates in-memory signed bytes with no external content, using the default certificate
     * manager.
     */
    public final ResultSignatureValidation validateBytes(byte[] mensagem) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        return validateSources(new ByteArrayByteSource(mensagem), null, null);
    }
}
