/*
 * Produces a XAdES signature over a file and writes it out as an XML document, detached (a new
 * document that references the file), enveloped (inside the parsed file's root) or enveloping (a
 * new document that carries a copy of the file's root). The policy constructor sets the policy,
 * policy-info and optional timestamp providers, and the policy-less constructor leaves them null.
 * generateSignature validates the paths, checks the signer chain against the policy trust points,
 * picks the algorithms, signs through a signer from createSigner and configureProfile, adds an
 * archive timestamp when the policy mandates one, then serializes and records result details.
 * Which fields are null decides between the BES, EPES and T profiles.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.CertificateUtils;
import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.KeyingProvider;
import br.com.selranix.certisigner.xades4j.PolicyProvider;
import br.com.selranix.certisigner.xades4j.SDKAlgorithmsProvider;
import br.com.selranix.certisigner.xades4j.custom.production.DataGenCertificateValues;
import br.com.selranix.certisigner.xades4j.custom.production.DataGenCompleteCertRefs;
import br.com.selranix.certisigner.xades4j.custom.production.DataGenCompleteRevocRefs;
import br.com.selranix.certisigner.xades4j.custom.production.DataGenRevocationValues;
import br.com.selranix.certisigner.xades4j.custom.properties.CertificateValuesProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.CompleteCertificateRefsProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.CompleteRevocationRefsProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.RevocationValuesProperty;
import br.com.selranix.certisigner.xades4j.custom.providers.CustomTimeStampTokenProvider;
import br.com.selranix.certisigner.xades4j.custom.providers.DynamicSignaturePropertiesProvider;
import br.com.selranix.certisigner.xades4j.custom.util.XMLUtils;
import br.com.selranix.certisigner.xades4j.policy.AlgAndLength;
import br.com.selranix.certisigner.xades4j.policy.CertificateTrustPoint;
import br.com.selranix.certisigner.xades4j.policy.QPropertyID;
import br.com.selranix.certisigner.xades4j.policy.TimeStampTrustCondition;
import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.xmldsig.SignatureXmlAbstract;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;

import xades4j.production.DataObjectReference;
import xades4j.production.Enveloped;
import xades4j.production.EnvelopedXmlObject;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesEpesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.DataObjectFormatProperty;
import xades4j.providers.SignaturePolicyInfoProvider;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.TimeStampTokenGenerationException;
import xades4j.providers.TimeStampTokenProvider;
import xades4j.providers.ValidationDataProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.providers.impl.ValidationDataFromCertValidationProvider;
import xades4j.utils.XadesProfileResolutionException;

/**
 * Generates XAdES signatures (BES, EPES and T)
 */
class XadesSignatureGenerator extends XmlDSigGeneration {
    /**
     * Static logger; its trace level also turns on the constructor and method entry logging below.
     */
    private static Logger logger = LoggerFactory
            .getLogger(XadesSignatureGenerator.class);

    /**
     * Built by both constructors from the repository and the signer certificate, and passed to
     * every signing profile that createSigner builds.
     */
    private KeyingProvider keyingProvider = null;
    /**
     * Set only by the policy constructor; the EPES and T profiles take it so the policy identifier
     * goes into the signed properties.
     */
    private SignaturePolicyInfoProvider policyInfoProvider = null;
    /**
     * Stays null after the policy-less constructor; generateSignature checks it to decide whether
     * to add an archive timestamp.
     */
    private SignaturePolicyFile signaturePolicyFile = null;
    /**
     * When not null, generateSignature checks the chain against the policy and takes the signature
     * algorithm from the policy, and createSigner builds a policy-based profile.
     */
    private PolicyQualifierVersion policyQualifierVersion = null;

    /**
     * Null after the policy-less constructor and for the policy whose OID is compared below.
     * createSigner uses a null value to choose a profile without a timestamp, and
     * appendArchiveTimeStamp requests its token from it.
     */
    private CustomTimeStampTokenProvider timeStampTokenProvider;

    /**
     * Policy-bound constructor; signaturePolicy must not be null, because it is read at once, and
     * its qualifier version is read as well.
     */
    XadesSignatureGenerator(RepositoryInterface repository,
                            X509Certificate certificate, SignaturePolicyFile signaturePolicy)
            throws SignerException {
        super(repository);
        if (logger.isTraceEnabled()) {
            try {
                // The anonymous class is only a way to reach this constructor's parameter types
                // for the trace log; any failure in that logging is swallowed so construction goes
                // on.
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }

        keyingProvider = new KeyingProvider(repository, certificate);

        this.signaturePolicyFile = signaturePolicy;
        this.policyQualifierVersion = signaturePolicyFile.getPolicyQualifierVersion();
        // The provider gets both the qualifier version and the policy file, so the policy it
        // reports matches the one whose rules are checked later.
        this.policyInfoProvider = new PolicyProvider(this.policyQualifierVersion, signaturePolicyFile);

        // No timestamp provider for the policy 2.16.76.1.7.1.6
        if (!policyQualifierVersion.getPolicyQualifier().getOid()
                .equals("2.16.76.1.7.1.6"))
            timeStampTokenProvider = new CustomTimeStampTokenProvider(
                    signaturePolicyFile);
    }

    /**
     * Policy-less constructor: the policy fields and the timestamp provider stay null, so
     * createSigner falls through to a plain BES profile.
     */
    XadesSignatureGenerator(RepositoryInterface repository,
                            X509Certificate certificate) throws SignerException {
        super(repository);
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }

        this.keyingProvider = new KeyingProvider(repository, certificate);
    }

    /**
     * Signs originalFilePath into destFilePath and returns the inherited result object with one
     * detail filled in; every failure reaches the caller as a SignerException.
     */
    @Override
    public final ResultSignatureGeneration generateSignature(Signature signature, String originalFilePath,
                                       String destFilePath, X509Certificate certificate)
            throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        // A path with "//" is treated as a remote location. Such a path is refused unless the
        // signature is detached, and a remote source with a null destination is refused as well.
        // checkOriginalFile runs only when neither rule applies.
        if (signature.getSignatureLocation() != SignatureLocation.DETACHED
                && originalFilePath.contains("//"))
            throw new SignerException(0, 0, 0,
                    "Only Detached Signature can specify locations over web.");
        else if (originalFilePath.contains("//") && destFilePath == null)
            throw new SignerException(31, 0, 0,
                    "Destination Directory was not informed.");
        else
            checkOriginalFile(signature, originalFilePath);

        // Enveloping and Enveloped can't be signed again
        if (signature.getSignatureLocation() != SignatureLocation.DETACHED) {
            // A failure while testing for an existing signature is only logged, and the file is
            // then treated as unsigned.
            boolean isAlreadySigned = false;
            try {
                isAlreadySigned = isAlreadySigned(originalFilePath);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            if (isAlreadySigned)
                throw new SignerException(31, 0, 0,
                        "File is already signed. It can't be signed again: "
                                + originalFilePath);
        }

        SDKAlgorithmsProvider algorithmProvider = null;
        try {
            CertificateAndKey ck = this.repositoryInterface
                    .getCertAndKey(certificate);
            // With a policy, the signer's chain must end in one of the policy trust points. The
            // signature algorithm is then the first AlgAndLength of the policy's signer
            // constraints, while the timestamp digest still comes from the global configuration.
            if (policyQualifierVersion != null) {
                if (!isTrustedChain(ck.getCertificateChain(),
                        this.signaturePolicyFile))
                    throw new SignerException(0, 0, 0,
                            "Certificate is not valid according to Policy");

                AlgAndLength alg = signaturePolicyFile.getPolicy()
                        .getSignPolicyInfo().getSignatureValidationPolicy()
                        .getCommonRules().getAlgorithmConstraintSet()
                        .getSignerAlgConstraints().getAlgAndLengths().get(0);
                algorithmProvider = new SDKAlgorithmsProvider(alg.getAlgId(),
                        GeneralConfiguration.getInstance()
                                .getTsaDigestAlgorithm());
            } else {
                // Without a policy, both algorithms come from the global configuration.
                algorithmProvider = new SDKAlgorithmsProvider(
                        GeneralConfiguration.getInstance()
                                .getDataDigestAlgorithm(),
                        GeneralConfiguration.getInstance()
                                .getTsaDigestAlgorithm());
            }
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException, for example from fetching the certificate and key, is
            // wrapped with all codes set to zero.
            throw new SignerException(0, 0, 0, e.getMessage());
        }

        // Sets the provider name through a static setter, so it applies to every later XML
        // signature made with this class, not just this one.
        SignatureXmlAbstract.setProvider(repositoryInterface.getProviderName());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because all later lookups use getElementsByTagNameNS with
        // the XMLDSig and XAdES namespaces.
        dbf.setNamespaceAware(true);

        try {
            // Do not resolve external entities or DTDs of the input files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document doc;

            // This branch runs when the signature's runtime class is the same as, or a supertype
            // of, the class of the CryptoProcess.XAdES_Detached constant. The two branches below
            // test their constants in the same way.
            if (signature.getClass().isAssignableFrom(
                    CryptoProcess.XAdES_Detached.getClass())) {
                XadesSigner signer = createSigner(algorithmProvider, certificate);

                // In a detached signature the new empty document gets the signature element as its
                // root, and the signed file stays outside it.
                doc = dbf.newDocumentBuilder().newDocument();

                String mimeType = null;
                DataObjectDesc dataObjectReference = null;
                SignedDataObjects signedDataObjects = null;

                // A local path, made absolute, becomes a file URI. For example, C:\docs\a b.pdf
                // becomes file:/C:/docs/a%20b.pdf.
                if (!originalFilePath.contains("//")) {
                    // The MIME type comes from content detection and is declared in the
                    // reference's DataObjectFormat property.
                    mimeType = detectMimeType(originalFilePath);
                    dataObjectReference = new DataObjectReference("file:/"
                            + new File(originalFilePath).getAbsolutePath().replace("\\", "/").replace(" ",
                            "%20")).withDataObjectFormat(new DataObjectFormatProperty(
							mimeType));
                    signedDataObjects = new SignedDataObjects(
                            dataObjectReference);

                } else {
                    mimeType = detectMimeType(originalFilePath);
                    // A remote reference keeps the full location, and the base URI is everything
                    // up to and including the last '/'. For example, x//y/doc.pdf gets the base
                    // x//y/.
                    dataObjectReference = new DataObjectReference(
                            originalFilePath)
                            .withDataObjectFormat(new DataObjectFormatProperty(
							mimeType));
                    signedDataObjects = new SignedDataObjects(
                            dataObjectReference)
                            .withBaseUri(originalFilePath.substring(0,
                                    originalFilePath.lastIndexOf("/") + 1));

                    try {
                        URI uri = new URI(originalFilePath);
                        File file = new File(uri.getPath());
                        // From here on originalFilePath holds only the file name. The output path
                        // below is built from that name, and the result reports it as the original
                        // path.
                        originalFilePath = file.getName();
                    } catch (URISyntaxException e) {
                        throw new SignerException(31, 0, 0,
                                "Original document does not exist: "
                                        + originalFilePath);
                    }
                }

                // xades4j appends the signature element to the empty document, so it becomes the
                // document root.
                signer.sign(signedDataObjects, doc);
            } else if (signature.getClass().isAssignableFrom(
                    CryptoProcess.XAdES_Enveloped.getClass())) {
                // Enveloped: the file itself is parsed, and the signature is placed inside its
                // root element, which is also the signed content.
                doc = dbf.newDocumentBuilder().parse(
                        new FileInputStream(originalFilePath));
                Element elementToSign = doc.getDocumentElement();
                // xades4j references an element by its Id, which the parser does not mark as an ID.
                registerIds(elementToSign);

                XadesSigner signer = createSigner(algorithmProvider, certificate);

                // The Enveloped helper signs the whole element and appends the signature as its
                // child.
                Enveloped enveloped = new Enveloped(signer);
                enveloped.sign(elementToSign);

            } else if (signature.getClass().isAssignableFrom(
                    CryptoProcess.XAdES_Enveloping.getClass())) {
                // Enveloping: the original root is deep-imported into a new document, because DOM
                // does not allow a node owned by one document to be inserted into another.
                Document originalDoc = dbf.newDocumentBuilder().parse(
                        new FileInputStream(originalFilePath));

                doc = dbf.newDocumentBuilder().newDocument();

                Node elementToSign = originalDoc.getDocumentElement();
                elementToSign = doc.importNode(elementToSign, true);

                XadesSigner signer = createSigner(algorithmProvider, certificate);

                // XML Object
                // All XML nodes will be signed
                EnvelopedXmlObject xmlObjectToSign = new EnvelopedXmlObject(
                        elementToSign, "text/xml", null);

                // Signed data object
                SignedDataObjects dataObjectsToSign = new SignedDataObjects(
                        xmlObjectToSign);

                // Sign
                signer.sign(dataObjectsToSign, doc);
            } else {
                // Any other signature class is refused before anything is written.
                throw new SignerException(0, 0, 0,
                        "Signature Type not supported with Xades");
            }

            // output
            String destFilePathST;
            // If the destination is a directory, the output is that directory plus the original
            // file name, with ".xml" appended when that would be the original file itself. If it
            // is null or empty, ".xml" is appended to the original path:
            // report.pdf becomes report.pdf.xml.
            if (destFilePath != null && !destFilePath.equalsIgnoreCase("")) {
                File f = new File(destFilePath);
                if (f.isDirectory()) {
                    File originalFile = new File(originalFilePath);
                    destFilePathST = destFilePath + File.separator
                            + originalFile.getName();
                    // Canonical paths are compared so that relative and absolute forms of the same
                    // file match. Without the ".xml" suffix the signed output would overwrite the
                    // input, for example when the destination directory is the input's own
                    // directory.
                    if (new File(destFilePathST).getCanonicalPath().equals(originalFile.getCanonicalPath()))
                        destFilePathST = destFilePathST + ".xml";
                } else
                    destFilePathST = destFilePath;
            } else {
                destFilePathST = originalFilePath + ".xml";
            }

            // This runs before serialization, so the archive timestamp, when the policy mandates
            // one, is part of the file that gets written. Without a policy (BES) there is none.
            if (signaturePolicyFile != null)
                addArchiveTimeStamp(doc, algorithmProvider);

            // result is inherited state, and the output path is recorded in it before the file is
            // written.
            result.setProcessedFilePath(destFilePathST);
            if (logger.isTraceEnabled()) {
                Utilities.printLogMethod(logger, new Object() {
                }.getClass().getEnclosingMethod());
            }

            TransformerFactory tf;
            Transformer trans;

            tf = TransformerFactory.newInstance();
            // A transformer built without a stylesheet copies the DOM unchanged. Reformatting the
            // output would change the bytes that the digests and the timestamp were computed over.
            trans = tf.newTransformer();

            FileOutputStream outputStream = new FileOutputStream(destFilePathST);
            trans.transform(new DOMSource(doc), new StreamResult(outputStream));
            outputStream.close();

            // For a remote detached source this is the bare file name set earlier, not the
            // location that was signed.
            result.setOriginalFilePath(originalFilePath);
            result.setSignatureLocation(signature.getSignatureLocation());

            // Fill details
            DetailSignatureGeneration detail = new DetailSignatureGeneration();

            // The details are read back from the finished document, so they show what was actually
            // written.
            detail.setSignatureValue(XMLUtils.getSignatureValueFromDocument(doc));

            // The certificate and key are fetched again, and the first certificate of the chain is
            // reported as the signer.
            detail.setSignerCertificate(CertificateParser
                    .parseCertificate(this.repositoryInterface
                            .getCertAndKey(certificate).getCertificateChain()[0]));

            detail.setEncryptionAlgorithm(XMLUtils.getSignatureMethodAlgorithmFromDocument(doc));

            detail.setDataDigestAlgorithm(XMLUtils.getDigestMethodAlgorithmFromDocument(doc));

            // Only the first SigningTime in the XAdES 1.3.2 namespace is read; if it is absent, no
            // signing time is set.
            Element elementSigningTime = (Element) doc.getElementsByTagNameNS(
                    "http://uri.etsi.org/01903/v1.3.2#", "SigningTime").item(0);

            if (elementSigningTime != null)
                detail.setSigningTime(DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSSZ(elementSigningTime
                        .getTextContent()));

            // The text of the first XAdES Identifier element is taken as the policy OID. A
            // document without one, such as a BES signature, leaves the policy fields empty.
            Element elementIdentifier = (Element) doc.getElementsByTagNameNS(
                    "http://uri.etsi.org/01903/v1.3.2#", "Identifier").item(0);

            if (elementIdentifier != null) {
                String oid = elementIdentifier.getTextContent();

                detail.setPolicyId(oid);

                detail.setPolicyIdDescription(PolicyUtil.getPolicyOIDDescription(oid));
            }

            // Validity is set to true as soon as every step above has succeeded; the written
            // signature is not verified again.
            detail.setValid(true);

            this.result.addDetail(detail);
            result.setValid(true);

        } catch (SignerException se) {
            throw se;
        } catch (Exception e) {
            throw new SignerException(0, 0, 0, e.getMessage());
        }
        return result;
    }

    /**
     * Adds an ArchiveTimeStamp to the unsigned signature properties, but only when the policy's
     * mandated unsigned properties ask for it; every failure is wrapped in a SignerException.
     */
    private void addArchiveTimeStamp(Document doc,
                                     SDKAlgorithmsProvider algorithmProvider) throws SignerException {
        // Initializes the XML security library before any Canonicalizer is requested.
        Init.init();
        // The document root is used only as the search scope. Descendant lookups find the
        // signature parts both when the signature is the root (detached, enveloping) and when it
        // sits inside the original root (enveloped).
        Element signatureElement = doc.getDocumentElement();
        if (signatureElement == null) {
            throw new NullPointerException("Must provide a signatureElement");
        }

        try {
            List<QPropertyID> qPropertyIDs = signaturePolicyFile.getPolicy()
                    .getSignPolicyInfo().getSignatureValidationPolicy()
                    .getCommonRules().getSignerAndVerifierRules()
                    .getSignerRules().getMandatedUnsignedQProperties()
                    .getqPropertyID();

            boolean archiveRequired = false;
            if (qPropertyIDs != null)
                for (QPropertyID qPropertyID : qPropertyIDs) {
                    // An entry matches when its content is a substring of
                    // "xadesv141:ArchiveTimeStamp". Both "ArchiveTimeStamp" and
                    // "xadesv141:ArchiveTimeStamp" therefore turn the timestamp on.
                    if ("xadesv141:ArchiveTimeStamp".contains(qPropertyID
                            .getContent())) {
                        archiveRequired = true;
                        break;
                    }
                }

            if (archiveRequired) {
                // The order of this list sets the order of the timestamped bytes: SignedInfo,
                // SignatureValue, KeyInfo, then each unsigned signature property in document
                // order.
                List<Node> selectedNodes = new LinkedList<Node>();

                selectedNodes.add((Element) doc.getElementsByTagNameNS(
                        "http://www.w3.org/2000/09/xmldsig#", "SignedInfo")
                        .item(0));
                selectedNodes.add((Element) doc.getElementsByTagNameNS(
                        "http://www.w3.org/2000/09/xmldsig#",
                        "SignatureValue").item(0));
                selectedNodes
                        .add((Element) doc
                                .getElementsByTagNameNS(
                                        "http://www.w3.org/2000/09/xmldsig#",
                                        "KeyInfo").item(0));
                // Returns the existing element, or creates it and any missing UnsignedProperties
                // parent.
                Element unsignedSignatureProperties = getUnsignedSignatureProperties(signatureElement);
                NodeList unsignedProps = unsignedSignatureProperties
                        .getChildNodes();
                for (int i = 0; i < unsignedProps.getLength(); i++) {
                    Node propNode = unsignedProps.item(i);
                    if (propNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element prop = (Element) unsignedProps.item(i);

                        // Existing archive timestamps are left out of the timestamped data.
                        // appendArchiveTimeStamp then refuses to add a second one.
                        if (prop.getLocalName().contains("ArchiveTimeStamp"))
                            logger.info("ArchiveTimeStamp properties already inside document. Ignoring unsigned property index: 0.");
                        else
                            selectedNodes.add(prop);
                    }

                }
                appendArchiveTimeStamp(selectedNodes,
                        unsignedSignatureProperties, algorithmProvider);
            }
        } catch (Exception e) {
            // Any exception, including the RuntimeExceptions thrown by the helpers, is wrapped
            // with codes 0.
            throw new SignerException(0, 0, 0, e.getMessage());
        }
    }

    /**
     * Canonicalizes each node, requests a timestamp over the concatenated bytes, checks the TSA
     * chain when there is a policy, and appends the token as ArchiveTimeStamp under the given
     * properties element.
     */
    private void appendArchiveTimeStamp(List<Node> rawTimeStampNodes,
                                        Element unsignedSignatureProperties,
                                        SDKAlgorithmsProvider algorithmProvider)
            throws TimeStampTokenGenerationException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (Node node : rawTimeStampNodes) {
                // Each node is canonicalized on its own with inclusive C14N without comments. This
                // must match the CanonicalizationMethod written below, or verifiers would rebuild
                // different bytes.
                Canonicalizer canon = Canonicalizer
                        .getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
                bout.write(canon.canonicalizeSubtree(node));
            }
            byte[] res = bout.toByteArray();

            // The timestamp digest is the TSA digest algorithm chosen in generateSignature.
            String digestAlgUri = algorithmProvider
                    .getDigestAlgorithmForTimeStampProperties();

            TimeStampTokenProvider.TimeStampTokenRes timeStampTokenRes = timeStampTokenProvider
                    .getTimeStampToken(res, digestAlgUri);

            byte[] encodedTS = timeStampTokenRes.encodedTimeStampToken;

            // With a policy present, the certificate chain of the TSA that signed the token must
            // also comply with that policy. The token's signer certificate is the TSA's (its
            // certificate set is unordered, DER sorts it).
            if (signaturePolicyFile != null) {
                try {
                    @SuppressWarnings("restriction")
                    PKCS7 timeStampToken = new PKCS7(encodedTS);
                    // Only the first SignerInfo of the token is used, and its certificate is
                    // looked up in the certificate repository to get the full chain for the
                    // compliance check.
                    X509Certificate[] chain = { timeStampToken.getSignerInfos()[0].getCertificate(timeStampToken) };

                    if (!CertificateUtils.checkChainCompliance(
                            RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO)
                                    .getCertificateChain(chain[0]), true,
                            this.signaturePolicyFile))
                        throw new TimeStampTokenGenerationException(
                                "Timestamp certificate chain is not valid according to the policy.");

                } catch (ParsingException e) {
                    logger.error(e.getMessage(), e);
                    throw new TimeStampTokenGenerationException(
                            "Error reading timestamp token from server.");
                } catch (TimeStampTokenGenerationException e) {
                    // The policy-failure exception thrown in this try block is rethrown as it is,
                    // so the generic catch below does not rewrap it.
                    throw e;
                } catch (Exception e) {
                    throw new TimeStampTokenGenerationException(
                            "Error validating TSP certificate chain.", e);
                }
            }

            // The DER token is stored as Base64 text in EncapsulatedTimeStamp.
            String base64EncodedTS = new Base64().encodeToString(encodedTS);

            try {
                // A new element is built only when no ArchiveTimeStamp in the 1.3.2 namespace
                // exists under the properties. Otherwise the RuntimeException below is raised, and
                // the catch then rewraps it as a build failure.
                Element archiveTimeStamp = (Element) unsignedSignatureProperties
                        .getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#",
                                "ArchiveTimeStamp").item(0);

                if (archiveTimeStamp == null) {

                    // The structure is an ArchiveTimeStamp in the XAdES 1.4.1 namespace holding a
                    // ds:CanonicalizationMethod, which names the algorithm used above, followed by
                    // an EncapsulatedTimeStamp in the 1.3.2 namespace.
                    Element elementAP = unsignedSignatureProperties
                            .getOwnerDocument().createElementNS(
                                    "http://uri.etsi.org/01903/v1.4.1#",
                                    "ArchiveTimeStamp");
                    unsignedSignatureProperties.appendChild(elementAP);

                    Element method = unsignedSignatureProperties
                            .getOwnerDocument().createElementNS(
                                    "http://www.w3.org/2000/09/xmldsig#",
                                    "CanonicalizationMethod");
                    method.setAttribute("Algorithm", Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
                    elementAP.appendChild(method);

                    Element timeStamp = unsignedSignatureProperties
                            .getOwnerDocument().createElementNS(
                                    "http://uri.etsi.org/01903/v1.3.2#",
                                    "EncapsulatedTimeStamp");
                    timeStamp.setTextContent(base64EncodedTS);
                    elementAP.appendChild(timeStamp);

                } else
                    throw new RuntimeException("Archive Time Stamp already exists");
            } catch (Exception ex) {
                throw new RuntimeException(
                        "Cannot build unsigned signature properties", ex);
            }
        } catch (TimeStampTokenGenerationException ex) {
            // The timestamp exception passes unchanged; write and canonicalization failures become
            // RuntimeExceptions.
            throw ex;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidCanonicalizerException ex) {
            throw new RuntimeException("c14n algo error: " + ex.getMessage(),
                    ex);
        } catch (CanonicalizationException ex) {
            throw new RuntimeException("c14n error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the first UnsignedSignatureProperties below the element, creating it, and
     * UnsignedProperties under the first QualifyingProperties if needed. Any failure, such as
     * having no QualifyingProperties, ends in a RuntimeException without a cause.
     */
    private static Element getUnsignedSignatureProperties(
            Element signatureElement) {
        try {
            Element unsignedSignatureProperties = (Element) signatureElement
                    .getElementsByTagNameNS(
                            "http://uri.etsi.org/01903/v1.3.2#",
                            "UnsignedSignatureProperties").item(0);
            if (unsignedSignatureProperties == null) {
                Element qualifyingProperties = (Element) signatureElement
                        .getElementsByTagNameNS(
                                "http://uri.etsi.org/01903/v1.3.2#",
                                "QualifyingProperties").item(0);
                Element unsignedProperties = (Element) signatureElement
                        .getElementsByTagNameNS(
                                "http://uri.etsi.org/01903/v1.3.2#",
                                "UnsignedProperties").item(0);

                if (unsignedProperties == null) {
                    unsignedProperties = qualifyingProperties.getOwnerDocument().createElementNS(
									"http://uri.etsi.org/01903/v1.3.2#",
									"UnsignedProperties");
                    qualifyingProperties.appendChild(unsignedProperties);
                }
                unsignedSignatureProperties = unsignedProperties.getOwnerDocument().createElementNS(
								"http://uri.etsi.org/01903/v1.3.2#",
								"UnsignedSignatureProperties");
                unsignedProperties.appendChild(unsignedSignatureProperties);
            }
            return unsignedSignatureProperties;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Cannot build unsigned signature properties");
        }

    }

    /**
     * Returns the first MIME type that content-based magic detection reports; an empty result
     * would make next() throw NoSuchElementException.
     */
    private static String detectMimeType(String filePath) throws MimeException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // The magic detector is registered on each call before querying.
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
        Collection<?> mimeTypes = MimeUtil.getMimeTypes(filePath);
        return mimeTypes.iterator().next().toString();
    }

    /**
     * Picks the profile. With a timestamp provider and a policy, the result is T with policy info
     * if the policy has a timestamp trust condition, else EPES. With a timestamp provider and no
     * policy, it is T. With a policy and no provider, it is EPES. With neither, it is BES.
     */
    private XadesSigner createSigner(SDKAlgorithmsProvider algorithmProvider,
                                     X509Certificate certificate) throws SignerException,
            XadesProfileResolutionException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        XadesSigningProfile p = null;

        if (timeStampTokenProvider != null) {
            if (policyQualifierVersion != null) {
                TimeStampTrustCondition timeStampTrustCondition = signaturePolicyFile
                        .getPolicy().getSignPolicyInfo()
                        .getSignatureValidationPolicy().getCommonRules()
                        .getTimeStampTrustCondition();
                // Checks if TS is mandatory in the policy
                if (timeStampTrustCondition != null) {
                    // time stamp needed
                    p = new XadesTSigningProfile(keyingProvider);
                    p.withAlgorithmsProviderEx(algorithmProvider)
                            .withTimeStampTokenProvider(timeStampTokenProvider);

                    ((XadesTSigningProfile) p)
                            .withPolicyProvider(policyInfoProvider);
                } else {
                    p = new XadesEpesSigningProfile(keyingProvider,
                            policyInfoProvider);
                    p = p.withAlgorithmsProviderEx(algorithmProvider);
                }

                DynamicSignaturePropertiesProvider dynamicSignaturePropertiesProvider = new DynamicSignaturePropertiesProvider(
                        signaturePolicyFile.getPolicy());
                // occursTs true tells configureProfile that this profile can carry a timestamp, so
                // a policy trust condition is accepted.
                p = configureProfile(certificate, p,
                        dynamicSignaturePropertiesProvider, true);
            } else {
                // XAdES-T
                p = new XadesTSigningProfile(keyingProvider);

                p.withAlgorithmsProviderEx(algorithmProvider).withTimeStampTokenProvider(timeStampTokenProvider);
            }
        } else {
            if (policyQualifierVersion != null) {
                p = new XadesEpesSigningProfile(keyingProvider,
                        policyInfoProvider).withAlgorithmsProviderEx(algorithmProvider);

                DynamicSignaturePropertiesProvider dynamicSignaturePropertiesProvider = new DynamicSignaturePropertiesProvider(
                        signaturePolicyFile.getPolicy());

                // With no timestamp provider, occursTs is false. A policy that has a timestamp
                // trust condition then makes configureProfile throw IllegalArgumentException.
                p = configureProfile(certificate, p,
                        dynamicSignaturePropertiesProvider, false);

            } else {
                p = new XadesBesSigningProfile(keyingProvider);
                p = p.withAlgorithmsProviderEx(algorithmProvider);
            }
        }

        // Profile resolution errors propagate as XadesProfileResolutionException and are wrapped
        // by generateSignature.
        return p.newSigner();
    }

    /**
     * Adds the policy's mandated unsigned properties to the profile, gives provider the signer
     * chain and validation data when any of them need it, and always sets provider on the profile.
     * provider must be a DynamicSignaturePropertiesProvider whenever a custom generator is
     * registered.
     */
    private XadesSigningProfile configureProfile(
            X509Certificate certificate, XadesSigningProfile profile,
            SignaturePropertiesProvider provider, boolean occursTs)
            throws SignerException {

		List<QPropertyID> qPropertyIDs = signaturePolicyFile
				.getPolicy().getSignPolicyInfo()
				.getSignatureValidationPolicy().getCommonRules()
				.getSignerAndVerifierRules().getSignerRules()
				.getMandatedUnsignedQProperties().getqPropertyID();

		TimeStampTrustCondition timeStampTrustCondition = signaturePolicyFile
				.getPolicy().getSignPolicyInfo()
				.getSignatureValidationPolicy().getCommonRules()
				.getTimeStampTrustCondition();

		if (!occursTs && timeStampTrustCondition != null){
            throw new IllegalArgumentException(
                    "According to the policy file (signature policy) this profile needs timestamp and the calling class is not ready for it.");
        }

		boolean customSignatureProviders = false;
		if (qPropertyIDs != null) {
			for (QPropertyID qPropertyID : qPropertyIDs) {
				// Each content is tested as a substring of the property names in this order. For
				// example, "Values" matches CertificateValues before RevocationValues, so the
				// order of the branches decides the generator.
				if ("CompleteCertificateRefs".contains(qPropertyID
						.getContent())) {
					profile.withPropertyDataObjectGenerator(
							CompleteCertificateRefsProperty.class,
							DataGenCompleteCertRefs.class);
					customSignatureProviders = true;
				} else if ("CertificateValues".contains(qPropertyID
						.getContent())) {
					profile.withPropertyDataObjectGenerator(
							CertificateValuesProperty.class,
							DataGenCertificateValues.class);
					customSignatureProviders = true;
				} else if ("RevocationValues".contains(qPropertyID
						.getContent())) {
					profile.withPropertyDataObjectGenerator(
							RevocationValuesProperty.class,
							DataGenRevocationValues.class);
					customSignatureProviders = true;
				} else if ("CompleteRevocationRefs".contains(qPropertyID
						.getContent())) {
					profile.withPropertyDataObjectGenerator(
							CompleteRevocationRefsProperty.class,
							DataGenCompleteRevocRefs.class);
					customSignatureProviders = true;
				}
			}
		}
		// The validation data combines CRLs from the default path, a trust store built from the
		// policy trust points and a store holding the signer chain. Any failure, including a
		// failed cast of provider, is reported as a SignerException.
		if (customSignatureProviders) {
			try {
				X509CRLImpl[] crl = CertificateUtils.getCRLsFromDefaultPath();
                KeyStore confTrustKS = createTrustStore();
                KeyStore certificateStore = createCertificateStore(certificate);
                final CertStore collectionCertStore = CertificateUtils
						.getCertStore(crl, confTrustKS, certificateStore);

				// Initialize validation data provider:
				final ValidationDataProvider validationDataProvider = new ValidationDataFromCertValidationProvider(new PKIXCertificateValidationProvider(
                        confTrustKS, true, collectionCertStore));

				CertificateAndKey ck = this.repositoryInterface
						.getCertAndKey(certificate);
				X509CertificateImpl[] chain = ck
						.getCertificateChain();

				List<X509Certificate> certs = new ArrayList<X509Certificate>();

				// The chain is copied into a plain list in repository order for the properties
				// provider.
				for (X509CertificateImpl cert : chain)
					certs.add(cert);

				((DynamicSignaturePropertiesProvider) provider)
						.setCertificates(certs);
				((DynamicSignaturePropertiesProvider) provider)
						.setValidationDataProvider(validationDataProvider);
			} catch (SignerException e) {
				throw e;
			} catch (Exception e) {
				throw new SignerException(
						0,
                        0,
                        0,
						"Could not get ValidationDataProvider. According to the policy file (signature policy) the certificate(s) and the ValidationDataProvider are required in order to get the signature properties to sign the document and they are not being able to be created.",
                        e);
			}
		}
		// Set even when no custom generator was registered, so the policy-driven signed properties
		// still apply.
		profile.withSignaturePropertiesProvider(provider);
		return profile;
	}

	/**
	 * Finds the chain's self-issued certificate and returns true only if it equals one of the
	 * policy's trust point certificates. A null or empty chain, or a null policy, throws
	 * IllegalArgumentException.
	 */
	private static boolean isTrustedChain(X509Certificate[] chain,
			SignaturePolicyFile signaturePolicyFile) {

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

		if ((chain != null) && (chain.length > 0)) {
			if (signaturePolicyFile == null)
					throw new IllegalArgumentException(
							"SignaturePolicyFile cannot be null");
			else {
				X509Certificate root = null;
				// The whole chain is scanned and the last certificate whose subject equals its
				// issuer wins. For [leaf, intermediate, root] the root at index 2 is chosen, and a
				// chain with no self-issued certificate returns false.
				for (int i = 0; i < chain.length; i++) {
					X509CertificateImpl certificate = (X509CertificateImpl) chain[i];
					if (certificate.getSubject()
							.equals(certificate.getIssuer()))
						root = certificate;
				}
				if (root == null)
					return false;

				boolean trusted = false;
				List<CertificateTrustPoint> certificateTrustPoints = signaturePolicyFile.getPolicy().getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoint();
				for (CertificateTrustPoint certificateTrustPoint : certificateTrustPoints) {
					try {
						// Trust points are stored as Base64 certificates. One that fails to parse
						// is logged and skipped, so the other trust points can still match.
						byte[] bytesCertPolicy = Base64.decodeBase64(certificateTrustPoint.getTrustPoint().getX509Certificate());
						X509CertificateImpl certPolicy = new X509CertificateImpl(bytesCertPolicy);
						if (root.equals(certPolicy)) {
							trusted = true;
						}
					} catch (X509Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

                return trusted;
            }
        } else {
            throw new IllegalArgumentException("chain cannot be null");
        }
	}

    /**
     * Builds an in-memory JKS holding the policy trust points, each under its serial number in
     * decimal as the alias. It returns null when there are no trust points or when the store
     * cannot be created.
     */
    private KeyStore createTrustStore() {
        List<CertificateTrustPoint> certificateTrustPoints = signaturePolicyFile.getPolicy().getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoint();

		KeyStore collectionKeyStore = null;
		if (certificateTrustPoints != null && !certificateTrustPoints.isEmpty()) {
			try {
				collectionKeyStore = KeyStore.getInstance("JKS");
				collectionKeyStore.load(null, null);

				for (CertificateTrustPoint certificateTrustPoint : certificateTrustPoints) {
					byte[] bytesCertPolicy = Base64.decodeBase64(certificateTrustPoint.getTrustPoint().getX509Certificate());
					X509CertificateImpl certPolicy = new X509CertificateImpl(bytesCertPolicy);
					// KeyStore replaces an entry whose alias already exists, so trust points
					// sharing a serial number keep only the last one.
					collectionKeyStore.setCertificateEntry(certPolicy.getSerialNumber() + "", certPolicy);
				}
			} catch (X509Exception e) {
				logger.error(e.getMessage(), e);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} catch (KeyStoreException e) {
				logger.error(e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				logger.error(e.getMessage(), e);
			} catch (CertificateException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return collectionKeyStore;
	}

    /**
     * Builds an in-memory JKS holding the signer's chain from the repository, with serial numbers
     * as aliases. Errors are only logged, so the store may be null or missing some entries.
     */
    private KeyStore createCertificateStore(X509Certificate certificate) {
        KeyStore keyStore = null;

        try {
            CertificateAndKey ck = this.repositoryInterface
                    .getCertAndKey(certificate);
            X509CertificateImpl[] chain = ck
                    .getCertificateChain();
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, null);
            for (X509CertificateImpl cx : chain) {
                keyStore.setCertificateEntry(cx.getSerialNumber() + "", cx);
            }
        } catch (X509Exception e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
			logger.error(e.getMessage(), e);
        } catch (KeyStoreException e) {
            logger.error(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
        } catch (CertificateException e) {
            logger.error(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            logger.error(e.getMessage(), e);
        } catch (SignerException e) {
            logger.error(e.getMessage(), e);
        }
        return keyStore;
    }
}
