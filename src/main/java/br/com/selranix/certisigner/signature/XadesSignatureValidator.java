/*
 * Validates one XAdES signature in an XML document and records the outcome in the result object
 * inherited from XmlDSigValidation. The flow reads SigningTime and the first X509Certificate,
 * checks that certificate's chain status at the signing date, and then builds a xades4j
 * verification profile. The profile gets a PKIX provider, an optional policy document, a custom
 * unmarshaller and a timestamp verifier. After xades4j verifies the signature, archive timestamps
 * are checked against the policy and the signer, policy and timestamp details are filled in. The
 * certificateValidationProvider field set during validateDocument is reused by the archive
 * timestamp step, so validateDocument must run first.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.policies.SignaturePolicyFactory;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.CertificateUtils;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.PolicyProvider;
import br.com.selranix.certisigner.xades4j.custom.providers.CustomTimeStampVerificationProvider;
import br.com.selranix.certisigner.xades4j.custom.util.CustomPKIXCertificateValidationProvider;
import br.com.selranix.certisigner.xades4j.custom.util.XMLUtils;
import br.com.selranix.certisigner.xades4j.custom.validation.ArchiveTimeStampVerifier;
import br.com.selranix.certisigner.xades4j.policy.QPropertyID;
import br.com.esec.asn1.EncodingException;
import br.com.esec.j128.J128;
import br.com.esec.misc.BaseConvertion;
import br.com.esec.pkix.tsp.CMSTSPToken;
import br.com.esec.pkix.tsp.TSPDecodingException;
import br.com.esec.pkix.tsp.TSPToken;
import br.com.esec.pkix.tsp.TSPTokenInfo;
import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.CertificateStatusChain;
import br.com.esec.sdk.certificate.CertificateVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.XAdES4jXMLSigException;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.properties.SignedSignatureProperty;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.TimeStampTokenVerificationException;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;
import xades4j.xml.unmarshalling.CustomQualifyingPropertiesUnmarshaller;

/**
 * Each validation writes into instance state, namely certificateValidationProvider and the
 * inherited retorno and repositoryInterface fields, and later steps of the same call read that
 * state back.
 */
final class XadesSignatureValidator extends XmlDSigValidation {

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(XadesSignatureValidator.class);
    /**
     * Set in validateDocument once the signing date and trust material are known, then reused by
     * verifyArchiveTimeStampToken; it stays null until validateDocument has passed its setup
     * block.
     */
    private CertificateValidationProvider certificateValidationProvider;

    /**
     * Construtor default
     */
    XadesSignatureValidator() throws SignerException {
        // Logs the constructor's parameter types only at trace level, found through an anonymous
        // class's enclosing constructor; any failure while logging is swallowed so construction
        // cannot fail here.
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception ex) {
            }
        }
        // Registers the J128 security provider at most once per JVM; the null check keeps later
        // instances from adding it again.
        if (Security.getProvider("J128") == null)
            Security.addProvider(new J128());
    }

    @Override
    public final ResultSignatureValidation validateBytes(byte[] bytes, SignatureLocation signatureLocation) throws SignerException {
        // Parses the bytes into a DOM and shares the validateFile path, but no processed file path
        // is recorded for byte input.
        return validateDocument(loadXmlByteArray(bytes), signatureLocation);
    }

    @Override
    public final ResultSignatureValidation validateFile(String xmlFilePath, SignatureLocation signatureLocation) throws SignerException {
        // The path is stored on the result before validation starts, so it is still present when
        // validation later fails and the result is returned early.
        Document document = loadXmlFile(xmlFilePath);
        //Nomeio o nome do arquivo
        retorno.setProcessedFilePath(xmlFilePath);

        return validateDocument(document, signatureLocation);
    }

    /**
     * Metodo para validar documento Xades
     * @param document documento
     * @param signatureLocation localização da assinatura
     * @return Objeto de validação
     * @throws SignerException
     */
    private ResultSignatureValidation validateDocument(Document document, SignatureLocation signatureLocation) throws SignerException {
        // Trace-only logging of the current method, found through an anonymous class's enclosing
        // method.
        if (logger.isTraceEnabled())
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());

        // Non-XAdES input is rejected by throwing, unlike most later failures, which are returned
        // as an invalid result instead.
        if (!XMLUtils.isXades(document)) {
            throw new SignerException(0, 0, 0,"Este método somente valida Xades");
        }

        // Validity starts as true and later steps only ever lower it, so every failure path must
        // call setValid(false) itself.
        retorno.setSignatureLocation(signatureLocation);

        // assume que a validacao seja ok
        retorno.setValid(true);

        // get Signature
        Element signatureElement = (Element) document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);

        // Each lookup takes only item(0), so a document with several signatures is judged by its
        // first Signature, Identifier, X509Certificate and SigningTime elements.
        final String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";

        // The policy Identifier is searched only in the 1.3.2 namespace; when present it selects
        // the policy document here and the archive timestamp rules in validateArchiveTimeStamps.
        Element identifierElement = (Element) document.getElementsByTagNameNS(xadesNS, "Identifier").item(0);
        if (identifierElement != null) {
            logger.info(identifierElement.getTextContent());
        }

        // The first X509Certificate in the document is used only for the chain pre-check; if it is
        // absent, getTextContent below throws inside the try and the catch returns an invalid
        // result.
        Element derCertificate = (Element) document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0);

        Element signingTime = (Element) document.getElementsByTagNameNS(xadesNS, "SigningTime").item(0);

        XadesVerificationProfile profile;
        try {
            // data da assinatura
            Date signingDate = null;
            // When SigningTime is missing, signingDate stays null and the check below stops
            // validation.
            if (signingTime != null)
                signingDate = DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSSZ(signingTime.getTextContent());

            // The certificate check needs a reference time, so without a signing date validation
            // stops with the localized message, caught below and returned as an invalid result.
            if (signingDate == null) {
                throw new SignerException(0, 0, 0,
                        BundleHelper.getInstance().getText("msg.certisigner.validation.signature.problems"));
            }

            String base64Certificate = derCertificate.getTextContent();

            KeyStore trustAnchorsKeyStore = CertificateUtils.getTrustAnchorsKeyStore(RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager());
            // The element text is base64 DER, decoded into the certificate object used by the
            // verifier.
            byte[] derbuf = Base64.decodeBase64(base64Certificate);
            X509CertificateImpl x509CertificateImpl = new X509CertificateImpl(derbuf);

            // Only the signer certificate goes into the array; the verifier uses the repository's
            // certificate manager and the CRL manager, and it evaluates at the signing date rather
            // than the current time.
            X509CertificateImpl[] cadeiaCert = new X509CertificateImpl[1];
            cadeiaCert[0] = x509CertificateImpl;
            CertificateStatusChain chainStatus = (new CertificateVerifier(true,
                    RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager(),
                    CertificateUtils.getCRLManager())).verify(cadeiaCert, signingDate);

            // A chain status of 1 stops validation, and every exception of every certificate
            // status is joined into the message; for example, two exceptions A and B give "(1)
            // A;(1) B;".
            if (chainStatus.getCertChainStatus() == 1) {
                StringBuffer messagePT = new StringBuffer();
                for (int i = 0; i < chainStatus.getCertStatusList().length; i++) {
                    for (int j = 0; j < chainStatus.getCertStatusList()[i].getExceptionList().length; j++) {
                        messagePT.append("(1) " + chainStatus.getCertStatusList()[i].getExceptionList()[j].getMessage() + ";");
                    }
                }
                throw new SignerException(0, 0, 0, messagePT.toString());
            }

            // The CRLs from the default path and the intermediate certificates are combined into
            // one CertStore, which the PKIX provider uses to build and check paths.
            X509CRLImpl[] crls = CertificateUtils.getCRLsFromDefaultPath();
            KeyStore certificateStore = CertificateUtils.getIntermediateKeyStore(RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager());
            CertStore certStore = CertificateUtils.getCertStore(crls, certificateStore);

            // Validation time is the signing date, so certificates are judged as of the moment of
            // signing; the same provider later checks timestamp tokens.
            certificateValidationProvider = new CustomPKIXCertificateValidationProvider(
                    trustAnchorsKeyStore, true, signingDate, certStore);

            profile = new XadesVerificationProfile(certificateValidationProvider);

            final PolicyQualifierVersion policyVersion;
            SignaturePolicyFile signaturePolicyFile = null;
            // The policy OID maps to a version, and the policy file bytes for that version are
            // parsed for timestamp rules and also passed to xades4j through PolicyProvider.
            // Without an Identifier, signaturePolicyFile stays null and no policy provider is
            // registered.
            if (identifierElement != null) {
                policyVersion = PolicyQualifier.getPolicyQualifierFromOid(identifierElement.getTextContent()).getVersion();
                byte[] policyDocument = PolicyUtil.getPolicyFile(policyVersion);

                signaturePolicyFile = SignaturePolicyFactory.getInstance().getFile(policyVersion, policyDocument).getPolicyFile();
                profile.withPolicyDocumentProvider(new PolicyProvider(policyVersion, policyDocument));
            }

            // Registers the custom unmarshaller class, which the profile uses to read the
            // qualifying properties.
            profile.withPropertiesUnmarshaller(CustomQualifyingPropertiesUnmarshaller.class);

            // The timestamp verifier shares the PKIX provider and receives the policy file, which
            // is null when no Identifier was found.
            profile.withTimeStampTokenVerifier(new CustomTimeStampVerificationProvider(certificateValidationProvider, signaturePolicyFile));

        } catch (Exception ex) {
            // Any setup failure, including the SignerExceptions thrown above, ends validation here
            // with an invalid result rather than an exception.
            retorno.setValid(false);
            retorno.setError(new ErrorMessage(Constants.UNKNOWN_ID, ex.getMessage()));
            logger.error(ex.getMessage(), ex);
            return retorno;
        }
        // An ArchiveTimeStamp is looked up in the 1.3.2 namespace first and then in the 1.4.1
        // namespace.
        Element evidenceElement = (Element) document.getElementsByTagNameNS(xadesNS, "ArchiveTimeStamp").item(0);

        // Se nao é 1.3.2
        if (evidenceElement == null) {
            // Tenta 1.4.1
            evidenceElement = (Element) document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp").item(0);
        }

        //Se encontrou o archive time stamp incluir o Archive Verifier
        if (evidenceElement != null) {
            // The verifier is registered for both namespaces whatever the match was. Unknown
            // properties are accepted only when an archive timestamp exists; otherwise xades4j
            // rejects unsigned properties it does not recognize.
            profile.withElementVerifier(new QName("http://uri.etsi.org/01903/v1.3.2#", "ArchiveTimeStamp"),
                    ArchiveTimeStampVerifier.class);
            profile.withElementVerifier(new QName("http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp"),
                    ArchiveTimeStampVerifier.class);
            profile.acceptUnknownProperties(true);
        } else {
            // With no archive timestamp present, any unsigned property xades4j does not recognize
            // fails verification.
            profile.acceptUnknownProperties(false);
        }

        XAdESVerificationResult resultado;
        try {
            // The order matters: xades4j verification runs first with no extra options, then the
            // archive timestamps are checked, then the details are filled in. An exception at any
            // step skips the steps after it.
            resultado = profile.newVerifier().verify(signatureElement, null);
            validateArchiveTimeStamps(document);
            fillSignatureDetails(resultado, document);
            
        } catch (XAdES4jXMLSigException e) {
            // For xades4j signature errors the cause's message is preferred, because it usually
            // names the actual problem.
            retorno.setValid(false);
            retorno.setError(new ErrorMessage(Constants.UNKNOWN_ID, "Erro ao verificar assinatura: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage())));
            logger.error(e.getMessage(), e);
            return retorno;
        } catch (Exception e) {
            // Also catches SignerExceptions from the archive timestamp and detail steps, turning
            // them into an invalid result with the exception's message.
            retorno.setValid(false);
            retorno.setError(new ErrorMessage(Constants.UNKNOWN_ID, e.getMessage()));
            logger.error(e.getMessage(), e);
            return retorno;
        }
        // Returns the same inherited result object; on this path its validity is lowered only by a
        // certificate found invalid in fillSignatureDetails.
        return retorno;
    }

    /**
     * Metodo para preencher dados da assinatura
     * @param resultado XAdESVerificationResult
     * @param document Documento a ser verificado
     * @throws SignerException
     * @throws TSPDecodingException
     * @throws XPathExpressionException
     * @throws XMLSecurityException
     */
    private void fillSignatureDetails(XAdESVerificationResult resultado, Document document) throws SignerException,
            TSPDecodingException, XPathExpressionException, XMLSecurityException {
        // The source URI of the first signed reference after transforms; the first "file:/" is
        // removed, so "file:/tmp/doc.xml" becomes "tmp/doc.xml", and a null URI is stored as null.
        String originalFilePath = resultado.getXmlSignature().getSignedInfo().getReferencedContentAfterTransformsItem(0).getSourceURI();

        //Extrair nome do arquivo do file
        String filePrefix = "file:/";
        if ((originalFilePath != null) && (originalFilePath.indexOf(filePrefix) != -1)) {
            originalFilePath= originalFilePath.replaceFirst(filePrefix, "");
        }
        
        retorno.setOriginalFilePath(originalFilePath);

        // 1.Detalhes da assinatura por documento
        DetailSignatureGeneration detailSignatureGeneration = new DetailSignatureGeneration();
        // valor da assinatura
        detailSignatureGeneration.setSignatureValue(resultado.getXmlSignature().getSignatureValue());
        // Algoritmo que foi utilizado para a realizacao da assinatura
        detailSignatureGeneration.setEncryptionAlgorithm(resultado.getSignatureAlgorithmUri());
        {
            // The repository service is created lazily on first use and then reused by later calls
            // on this instance.
            if (repositoryInterface == null) {
                repositoryInterface = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
            }
            ResultCertificateValidation validCert = null;
            try {
                // The certificate is taken from the xades4j result rather than from the
                // X509Certificate element read in validateDocument, and it is checked against the
                // signature certificate manager.
                X509CertificateImpl certVerify = new X509CertificateImpl(resultado.getValidationCertificate().getEncoded());
                validCert = repositoryInterface.validateCertificate(certVerify,
                        RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Wrapping keeps only the message; validateDocument's generic catch turns it into
                // an invalid result.
                throw new SignerException(0, 0, 0, e.getMessage());
            }

            // pegar o certificado realmente utilizado para realizar a
            // assinatura
            detailSignatureGeneration.setSignerCertificate(CertificateParser.parseCertificate(resultado.getValidationCertificate()), validCert);

            // SigningTime is re-read with the same parser as in validateDocument; if the element
            // is missing, the detail simply has no signing time.
            final String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";
            // get Signing time
            Element signingTime = (Element) document.getElementsByTagNameNS(xadesNS, "SigningTime").item(0);
            if (signingTime != null) {
                detailSignatureGeneration.setSigningTime(DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSSZ(signingTime.getTextContent()));
            }

            // Politica da assinatura (OID e descricao)
            Collection<SignedSignatureProperty> li = resultado.getQualifyingProperties().getSignedProperties().getSigProps();
            // Only the first SignaturePolicyIdentifier property is used, and the cast relies on
            // the property's name to identify its type.
            if (li != null) {
                for (Iterator<SignedSignatureProperty> i = li.iterator(); i.hasNext();) {
                    SignedSignatureProperty sig = i.next();
                    if ("SignaturePolicyIdentifier".equals(sig.getName())) {
                        String oid = ((SignaturePolicyIdentifierProperty) sig).getIdentifier().getIdentifier();
                        detailSignatureGeneration.setPolicyId(oid);
                        detailSignatureGeneration.setPolicyIdDescription(PolicyUtil.getPolicyOIDDescription(oid));
                        break;
                    }
                }
            }

            // TST
            ResultTimeStamp resultTimeStamp = readSignatureTimeStamp(document);
            // The timestamp result is null when the document has no SignatureTimeStamp.
            detailSignatureGeneration.setResultTimeStamp(resultTimeStamp);

            // The error codes are strings paired by index with the descriptions; each code must
            // parse as a decimal integer to become an ErrorMessage id.
            if (!validCert.isOk()) {
                retorno.setError(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.validation.signer.certificate.not.valid"), BundleHelper.getInstance()
                    .getText("msg.certisigner.validation.signer.certificate.not.valid")));

                for (int i = 0; i < validCert.getErrorCode().length; i++) {
                    detailSignatureGeneration.addErrorMessage(new ErrorMessage(Integer.parseInt(validCert.getErrorCode()[i]), validCert.getErrorDescription()[i]));
                }
            }

            // The detail's validity mirrors the certificate check, which can only lower the
            // overall result; each call adds exactly one detail.
            if (validCert.isOk() ) {
                detailSignatureGeneration.setValid(true);
            } else {
                detailSignatureGeneration.setValid(false);
                retorno.setValid(false);
            }
            retorno.addDetail(detailSignatureGeneration);
        }
    }

    /**
     * Recupera informações do carimbo de tempo
     * @param document
     * @return
     * @throws TSPDecodingException
     * @throws XPathExpressionException
     */
    private static ResultTimeStamp readSignatureTimeStamp(Document document) throws TSPDecodingException, XPathExpressionException {
        // Only the first SignatureTimeStamp in the 1.3.2 namespace is read; with none, the method
        // returns null.
        ResultTimeStamp resultTimeStamp = null;
        // Pega o TST
        Element signatureTimeStampElement
                = (Element) document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp").item(0);
        if (signatureTimeStampElement != null) {
            // The base64 text is parsed as a CMS timestamp token, and decoding errors propagate as
            // TSPDecodingException.
            byte[] tokenTSBytes = Base64.decodeBase64(signatureTimeStampElement.getTextContent());
            resultTimeStamp = new ResultTimeStamp();
            // recupera o CMSToken
            TSPToken tsToken = new CMSTSPToken(tokenTSBytes);
            // issuer da autoridade
            resultTimeStamp.setIssuer(tsToken.getSignerInformation().getIssuer().getName());
            // Extrai o token do objeto
            TSPTokenInfo tstokenInfo = tsToken.getTokenInfo();
            // Hash da mensagem
            resultTimeStamp.setHashedMessage(tstokenInfo.getMessageImprint().getHashedMessage());
            // If the message imprint cannot be encoded, the error is only logged; that field stays
            // unset while the other fields are still filled.
            try {
                // Define o messageImprint do documento
                resultTimeStamp.setMessageImprint(tstokenInfo.getMessageImprint().getMessageImprint().getBytes());
            } catch (EncodingException e) {
            	//Problema de codificacao do messageImprint
            	logger.error("Error getting messageImprint bytes", e);
            }
            // Atribui o time stamp
            resultTimeStamp.setDate(tstokenInfo.getGenTime());
            // politica do TST
            if (tstokenInfo.getPolicy() != null) {
                // A token policy is optional, so the policy OID is set only when the token carries
                // one.
                resultTimeStamp.setPolicy(tstokenInfo.getPolicy().getOid());
            }
            // numero de serie
            resultTimeStamp.setSerialNumber(BaseConvertion.toHex(tstokenInfo.getSerialNumber().toByteArray()));
        }
        // Returns the filled timestamp result, or null when no SignatureTimeStamp was found.
        return resultTimeStamp;
    }

    /**
     * Valida ArchiveTimeStamps se existirem.
     * @param document
     * @throws InvalidCanonicalizerException
     * @throws CanonicalizationException
     * @throws TimeStampTokenVerificationException
     * @throws IOException
     * @throws SignerException
     */
    private void validateArchiveTimeStamps(Document document) throws InvalidCanonicalizerException, CanonicalizationException,
            TimeStampTokenVerificationException, IOException, SignerException {

        // Fails fast with an explicit message instead of a later NullPointerException from the DOM
        // lookups.
        if (document == null) {
            throw new NullPointerException("Must provide a document");
        }

        try {

            // The document element serves as the search root, so the node lookups below cover the
            // whole document.
            Element signature = document.getDocumentElement();
            final String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";

            // get ArchiveTimeStamp (1.3.2)
            Element archiveTimeStampElement = (Element) document.getElementsByTagNameNS(xadesNS, "ArchiveTimeStamp").item(0);

            // Se nao é 1.3.2
            if (archiveTimeStampElement == null) {
                // Tenta 1.4.1
                archiveTimeStampElement = (Element) document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp").item(0);
            }

            // The Identifier is re-read here so that the policy file, and with it the archive
            // timestamp rule, comes from the document itself.
            Element identifierElement = (Element) document.getElementsByTagNameNS(xadesNS, "Identifier").item(0);
            if (identifierElement != null) {
                logger.info(identifierElement.getTextContent());
            }
            // Without a policy Identifier (BES) no policy mandates an archive timestamp, and none is allowed.
            SignaturePolicyFile signaturePolicyFile = identifierElement == null ? null : CertificateUtils.getSignaturePolicyFileFromElement(identifierElement);

            // The mandated unsigned qualifying properties of the policy's signer rules; the value
            // is null when there is no policy.
            List<QPropertyID> qproperties = signaturePolicyFile == null ? null : signaturePolicyFile.getPolicy().getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedQProperties().getqPropertyID();
            boolean archiveTimeStampRequired = false;
            if (qproperties != null) {
                for (QPropertyID qPropertyID : qproperties) {
                    // Matches when an ID's content is a substring of the literal:
                    // "xadesv141:ArchiveTimeStamp" and "ArchiveTimeStamp" both match, but
                    // "xades:ArchiveTimeStamp" does not.
                    if ("xadesv141:ArchiveTimeStamp".contains(qPropertyID.getContent())) {
                        archiveTimeStampRequired = true;
                        break;
                    }
                }
            }
            // There are four cases. Absent and not required does nothing; absent and required
            // fails; present and not required fails, including when there is no policy; present
            // and required goes on to verification.
            if (archiveTimeStampElement == null && archiveTimeStampRequired) {
                throw new SignerException(0, 0, 0,
                        "Property Archive Timestamp not found inside the signed file and it is required by the policy.");
            } else if (archiveTimeStampElement != null) {

                //Verifica se a propriedade foi encontrada mas não é permitida para essa política.
                if (!archiveTimeStampRequired) {
                    throw new SignerException(0, 0, 0,
                            "Property Archive Timestamp found inside the signed file and according to the policy, it shouldn't exist.");
                }

                // The node order is SignedInfo, SignatureValue, KeyInfo, then the unsigned
                // properties in document order; the canonical bytes are joined in this order, so
                // reordering changes the data checked against the token.
                List<Node> nodeList = new LinkedList<Node>();

                // Vamos pegar os nodes do documento
                nodeList.add((Element) signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0));
                nodeList.add((Element) signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0));
                nodeList.add((Element) signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo").item(0));

                // Pegar as propriedades nao assinadas do documento
                NodeList unsignedProps = getOrCreateUnsignedSignatureProperties(signature).getChildNodes();

                // The count is taken once, and non-element children such as whitespace text are
                // skipped below.
                int count = unsignedProps.getLength();

                for (int i = 0; i < count; i++) {
                    if (unsignedProps.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) unsignedProps.item(i);
                        String localName = element.getLocalName();
                        // Any element whose local name contains ArchiveTimeStamp, including the
                        // one being verified, is kept out of the hashed data.
                        if (localName.contains("ArchiveTimeStamp")) {
                            logger.info("ArchiveTimeStamp properties already inside document. Ignoring unsigned property index: " + i + ".");
                        } else {
                            nodeList.add(element);
                        }
                    }
                }
                // Validar e TST
                verifyArchiveTimeStampToken(document, nodeList, archiveTimeStampElement, signaturePolicyFile);
            }
        } catch (SignerException ex) {
            // A SignerException is rethrown unchanged, while any other exception is wrapped with
            // only its message.
            throw ex;
        } catch (Exception ex) {
            throw new SignerException(0, 0, 0, ex.getMessage());
        }
    }

    /**
     * Joins the inclusive C14N form, without comments, of each node into one byte array, then
     * verifies the archive timestamp token against those bytes using the shared certificate
     * provider and the policy rules.
     */
    private void verifyArchiveTimeStampToken(Document document, List<Node> nodeList, Element archiveTimeStampElement,
            SignaturePolicyFile signaturePolicyFile) throws InvalidCanonicalizerException, CanonicalizationException, IOException,
            SignerException, TimeStampTokenVerificationException {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        for (Node node : nodeList) {
            // Each node is canonicalized on its own and the outputs are appended, so a null node
            // in the list fails canonicalization.
            Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
            byteStream.write(canonicalizer.canonicalizeSubtree(node));
        }

        byte[] canonicalBytes = byteStream.toByteArray();

        final String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";
        // This lookup only logs the policy identifier and has no effect on verification.
        Element identifierElement = (Element) document.getElementsByTagNameNS(xadesNS, "Identifier").item(0);
        if (identifierElement != null) {
            logger.info(identifierElement.getTextContent());
        }

        // Relies on certificateValidationProvider having been set by validateDocument; before that
        // it is null.
        CustomTimeStampVerificationProvider timeStampVerifier
                = new CustomTimeStampVerificationProvider(certificateValidationProvider, signaturePolicyFile);
        //Recebe um byte[] dos dados a serem validados
        byte[] evidenceBytes = Base64.decodeBase64(archiveTimeStampElement.getTextContent());
        // verifyToken checks the token against the canonical bytes and returns its time, throwing
        // when they do not match or the token fails validation.
        Date date = timeStampVerifier.verifyToken(evidenceBytes, canonicalBytes);

        // Logs the verified timestamp time in day/month/year hour:minute:second form.
        logger.info(DateUtil.getDateDDsMMsYYYYsHHsMMsSS(date));
    }

    /**
     * Returns the first UnsignedSignatureProperties under rootElement in the 1.3.2 namespace,
     * creating it and its UnsignedProperties parent in place when they are missing.
     */
    private static Element getOrCreateUnsignedSignatureProperties(Element rootElement) {
        try {
            Element unsignedSignatureProperties = (Element) rootElement.getElementsByTagNameNS(
                    "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties").item(0);

            // When it is missing, UnsignedProperties is created under the first
            // QualifyingProperties if needed, and then an empty UnsignedSignatureProperties is
            // appended inside it.
            if (unsignedSignatureProperties == null) {

                Element qualifyingPropertiesElement = (Element) rootElement.getElementsByTagNameNS(
                        "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties").item(0);

                Element unsignedProperties = (Element) rootElement.getElementsByTagNameNS(
                        "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties").item(0);

                if (unsignedProperties == null) {
                    unsignedProperties = qualifyingPropertiesElement.getOwnerDocument().createElementNS(
                            "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
                    qualifyingPropertiesElement.appendChild(unsignedProperties);
                }

                unsignedSignatureProperties = unsignedProperties.getOwnerDocument().createElementNS(
                        "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
                unsignedProperties.appendChild(unsignedSignatureProperties);
            }

            return unsignedSignatureProperties;
        } catch (Exception e) {
            // Any failure, such as a missing QualifyingProperties element, becomes a
            // RuntimeException without its cause, which validateArchiveTimeStamps wraps into a
            // SignerException.
            throw new RuntimeException("Cannot build unsigned signature properties");
        }
    }
}
