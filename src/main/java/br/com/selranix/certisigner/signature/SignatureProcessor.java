/*
 * Extracts details of a CMS signer into a DetailSignatureBase and builds a time stamp server
 * client for subclasses. fillSignatureInfo reads the signing time, commitment type, signer role
 * and counter signatures from the signed attributes, and the signature time stamp from the
 * unsigned ones. It then records the algorithms and a hash of the signature value. Counter signer
 * certificates are resolved by findSignerCertificate against the certificates of the shared
 * signedMessage field, so a subclass must assign that field before a message with counter
 * signatures is processed. createTsaServer stands apart and builds a TSAServer from the
 * GeneralConfiguration singleton and the reliable certificates repository.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.EncodingException;
import br.com.esec.misc.BaseConvertion;
import br.com.esec.pkcs.pkcs7.PKCS7MessageException;
import br.com.esec.pkcs.pkcs7.SignerInformation;
import br.com.esec.pkcs.pkcs9.CounterSignatureAttribute;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.pkcs.pkcs9.UnstructuredNameAttribute;
import br.com.esec.pkix.cms.CMSSignerInformation;
import br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute;
import br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute;
import br.com.esec.pkix.tsp.TSPToken;
import br.com.esec.pkix.tsp.TSPTokenInfo;
import br.com.esec.pkix.tsp.pool.TSAServer;
import br.com.esec.pkix.x509.AttributeList;
import br.com.esec.pkix.x509.X509Attribute;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that extracts signature details from CMS signer information.
 */
abstract class SignatureProcessor extends AbstractSignatureGeneration {
    private static Logger logger = LoggerFactory.getLogger(SignatureProcessor.class);
    /**
     * Message whose embedded certificate list is searched when resolving counter signers in
     * fillSignatureInfo; a null value makes that lookup fail as soon as a counter signature
     * attribute is present.
     */
    protected SignedMessageCMSInterface signedMessage = null;
    protected ProviderConfigurationInterface providerConfiguration = null;

    /**
     * @throws SignerException
     */
    SignatureProcessor() throws SignerException {
        super();
        // Logs the constructor's parameter types only at trace level; the anonymous class exists
        // just to reach the enclosing constructor by reflection, and any failure there is
        // swallowed so construction never depends on logging.
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging is best effort
            }
        }
    }

    /**
     * Copies signing time, time stamp, commitment type, signer role, counter signers,
     * algorithms and signature value of the signer into the given detail.
     *
     * @param signerInfo
     * @param detail
     * @throws GeneralSecurityException
     * @throws PKCS7MessageException
     * @throws SignerException
     */
    protected final void fillSignatureInfo(SignerInformationInterface signerInfo, DetailSignatureBase detail) throws PKCS7MessageException,
    GeneralSecurityException, SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        logger.debug("Signed Attributes:");
        AttributeList auth;
        // CMS signer information keeps its attributes under the signed-attributes accessor, while
        // other implementations expose them as authenticated attributes; both paths give the list
        // searched below, which is assumed to be non-null.
        if (signerInfo instanceof CMSSignerInformation) {
            auth = ((CMSSignerInformation) signerInfo).getSignedAttributes();
        } else {
            auth = signerInfo.getAuthenticatedAttributes();
        }

        X509Attribute attr = null;
        // get signing time
        if ((attr = auth.getAttribute(SigningTimeAttribute.OID)) != null) {
            detail.setSigningTime(((SigningTimeAttribute) attr).getSigningTime());
            logger.debug("       Date and Time: " + ((SigningTimeAttribute) attr).getSigningTime());
        }

        // get signature time stamp
        ETSISignatureTimeStampTokenAttribute timeStampAttribute;
        // The time stamp token is read from the unsigned attributes, which may be absent entirely,
        // so the null check guards the lookup rather than the attribute itself.
        if (signerInfo.getUnauthenticatedAttributes() != null) {
            // The attribute is fetched by its object identifier and cast to the time stamp token
            // attribute type; when no such attribute exists, the result is null and no
            // ResultTimeStamp is recorded.
            timeStampAttribute = (ETSISignatureTimeStampTokenAttribute) (Object) signerInfo.getUnauthenticatedAttributes().getAttribute(
                    "1.2.840.113549.1.9.16.2.14");
            if (timeStampAttribute != null) {
                ResultTimeStamp resultTimeStamp = new ResultTimeStamp();
                TSPToken token = timeStampAttribute.getToken();
                String tsaIssuerName = token.getSignerInformation().getIssuer().getName();
                resultTimeStamp.setIssuer(tsaIssuerName);
                TSPTokenInfo tokenInfo = token.getTokenInfo();
                resultTimeStamp.setHashedMessage(tokenInfo.getMessageImprint().getHashedMessage());
                // A failure encoding the message imprint only leaves that field unset; the date,
                // policy and serial number below are still filled and the result is still
                // attached.
                try {
                    resultTimeStamp.setMessageImprint(tokenInfo.getMessageImprint().getMessageImprint().getBytes());
                } catch (EncodingException ee) {
                    logger.error("Error getting messageImprint bytes", ee);
                }
                resultTimeStamp.setDate(tokenInfo.getGenTime());
                resultTimeStamp.setPolicy(tokenInfo.getPolicy().getOid());
                // The token serial number is stored as hex of its BigInteger byte array, which is
                // two's-complement and may carry a leading zero byte, so serial 255 gives bytes 00
                // FF.
                resultTimeStamp.setSerialNumber(BaseConvertion.toHex(tokenInfo.getSerialNumber().toByteArray()));

                detail.setResultTimeStamp(resultTimeStamp);
            }
        }

        // get commitment type attribute
        if ((attr = auth.getAttribute(ETSICommitmentTypeAttribute.OID)) != null) {
            // Maps each known commitment type identifier to a label combining the Portuguese and
            // English short descriptions, used only for the debug line below.
            Map<String, String> map = new HashMap<String, String>();
            map.put(CommitmentType.PROOF_OF_ORIGIN.getValue(), CommitmentType.PROOF_OF_ORIGIN.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_ORIGIN.getShortDescriptionEnUS() + ")");
            map.put(CommitmentType.PROOF_OF_RECEIPT.getValue(), CommitmentType.PROOF_OF_RECEIPT.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_RECEIPT.getShortDescriptionEnUS() + ")");
            map.put(CommitmentType.PROOF_OF_DELIVERY.getValue(), CommitmentType.PROOF_OF_DELIVERY.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_DELIVERY.getShortDescriptionEnUS() + ")");
            map.put(CommitmentType.PROOF_OF_SENDER.getValue(), CommitmentType.PROOF_OF_SENDER.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_SENDER.getShortDescriptionEnUS() + ")");
            map.put(CommitmentType.PROOF_OF_APROVAL.getValue(), CommitmentType.PROOF_OF_APROVAL.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_APROVAL.getShortDescriptionEnUS() + ")");
            map.put(CommitmentType.PROOF_OF_CREATION.getValue(), CommitmentType.PROOF_OF_CREATION.getShortDescriptionPtBr() + " ("
                    + CommitmentType.PROOF_OF_CREATION.getShortDescriptionEnUS() + ")");

            // The map lookup, the log line and the setter share one try block, so any exception
            // raised while reading or logging the commitment type is logged and the detail keeps
            // no commitment type.
            try {
                java.lang.String commitmentType = ((ETSICommitmentTypeAttribute) (Object) attr).getCommitmentTypeId();
                logger.debug("       Commitment Type: " + map.get(commitmentType).toString() + " " + commitmentType);

                detail.setCommitmentType(commitmentType);
            } catch (Exception e) {
                logger.error("       Error trying to load Commitment Type: ");
            }
        }

        // get Signer Role
        // in signer name
        if ((attr = auth.getAttribute(UnstructuredNameAttribute.OID)) != null) {
            String name = ((UnstructuredNameAttribute) (Object) attr).getUnstructuredName();
            // Only unstructured names carrying this prefix are treated as a signer role; the
            // prefix is 19 characters long, so "Cargo_do_Assinante=Diretor" yields the role
            // "Diretor", and any other unstructured name is ignored.
            if (name.startsWith("Cargo_do_Assinante=")) {
                String role = name.substring(19);
                logger.debug("       Office from Signer: " + role);

                detail.setSignerDepartment(role);
            }
        }

        // counter signatures
        List<Object> attrList = auth.getAttributes(CounterSignatureAttribute.OID);
        // Each counter signature attribute is handled on its own: its signer info is wrapped, its
        // certificate is looked up in signedMessage by serial number and issuer, and a parse
        // failure for one counter signer is logged without stopping the loop.
        if (attrList != null && attrList.size() > 0) {
            for (Iterator<?> i = attrList.iterator(); i.hasNext();) {
                CounterSignatureAttribute counterSign = (CounterSignatureAttribute) i.next();

                SignerInformation csinfo = new SignerInformation(counterSign.getSignerInfo());
                // retrieve the signer certificate
                X509CertificateImpl cert = SignatureProcessor.findSignerCertificate(csinfo.getSerialNumber(),
                        (X509Principal) csinfo.getIssuer(), signedMessage);

                // findSignerCertificate returns null when no certificate matches, and such a
                // counter signer is skipped without being recorded.
                if (cert == null) {
                    logger.debug("       Counter signer certificate not found in message");
                    continue;
                }
                logger.debug("       Counter signed to: " + cert.getSubject().getFirst(X509Principal.COMMON_NAME));
                try {
                    CertificateInformation certInfo = CertificateParser.parseCertificate(cert);
                    // Both calls run for every resolved counter signer: the first adds the
                    // certificate to the detail's list, the second passes the same parsed
                    // information to the counter-signer setter.
                    detail.addCounterSignerCertificate(certInfo);
                    detail.setCounterSignerInformation(certInfo);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        String digestAlgorithm = null;
        byte[] signatureValue = null;
        // The CMS implementation exposes the signature as its signature value and algorithm, the
        // other one as its encrypted digest and encryption algorithm; either way the detail
        // receives the same three fields.
        if (signerInfo instanceof CMSSignerInformation) {
            digestAlgorithm = ((CMSSignerInformation) signerInfo).getMessageDigestAlgorithm();
            signatureValue = ((CMSSignerInformation) signerInfo).getSignatureValue();
            detail.setEncryptionAlgorithm(((CMSSignerInformation) signerInfo).getSignatureAlgorithm());
        } else {
            digestAlgorithm = signerInfo.getMessageDigestAlgorithm();
            signatureValue = signerInfo.getEncryptedDigest();
            detail.setEncryptionAlgorithm(signerInfo.getEncryptionAlgorithm());
        }
        detail.setDataDigestAlgorithm(digestAlgorithm);
        detail.setSignatureValue(signatureValue);
        // The signature value is hashed with the same digest algorithm used for the signed data,
        // so the algorithm name must be one MessageDigest recognises, or NoSuchAlgorithmException
        // propagates; with no signature value, no hash is stored.
        if (signatureValue != null) {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            byte[] digest = md.digest(signatureValue);
            detail.setSignatureValueHash(digest);
        }
    }

    /**
     * Finds the certificate with the given serial number whose issuer name contains every
     * component of the given issuer name.
     */
    protected static X509CertificateImpl findSignerCertificate(BigInteger serialNumber, Principal issuer, SignedMessageCMSInterface cms) {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        // Issuer names are compared as comma-separated components with exact string equality, so
        // component order does not matter but spacing must agree: "CN=A,O=B" matches a certificate
        // issuer "O=B,C=BR,CN=A", while " O=B" does not equal "O=B".
        boolean matches[] = null;
        String[] nameProperties = issuer.getName().split(",");
        X509Certificate[] certificateListInfo = cms.getCertificates().getCertificates();
        for (int i = 0; i < certificateListInfo.length; i++) {
            X509CertificateImpl ci = (X509CertificateImpl) certificateListInfo[i];
            // The flags are reset for each certificate, one per component of the requested issuer,
            // and a flag becomes true once that component appears anywhere in the certificate's
            // issuer.
            matches = new boolean[nameProperties.length];
            String[] name = ci.getIssuer().getName().split(",");
            for (int j = 0; j < nameProperties.length; j++) {
                for (int k = 0; k < name.length; k++) {
                    if (nameProperties[j].equals(name[k])) {
                        matches[j] = true;
                        break;
                    }
                }
            }
            // All flags must be true and the serial number must be equal; the first certificate
            // meeting both conditions is returned, and an empty certificate list or no match gives
            // null.
            boolean matchComplete = true;
            for (int k = 0; k < matches.length; k++) {
                matchComplete = matchComplete == true && matches[k];
            }
            if (matchComplete && certificateListInfo[i].getSerialNumber().equals(serialNumber)) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Creates the time stamp server from the general configuration.
     *
     * @return the server, or null when no TSA address is configured
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws CertificateManagerException
     * @throws NoSuchProviderException
     * @throws URISyntaxException
     * @throws SignerException
     */
    protected static TSAServer createTsaServer() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
    FileNotFoundException, IOException, CertificateManagerException, NoSuchProviderException, URISyntaxException, SignerException {
        TSAServer tsaServer = null;
        // Configuration is read from the singleton on each call, so a change takes effect on the
        // next server created; a null, empty or whitespace-only address such as "  " trims to
        // length zero and yields null.
        String tsaAddress = GeneralConfiguration.getInstance().getTsaAddress();
        if ((tsaAddress != null) && (tsaAddress.trim().length() > 0)) {

            String tsaDigestAlgorithm = GeneralConfiguration.getInstance().getTsaDigestAlgorithm();
            boolean tsaCertReq = GeneralConfiguration.getInstance().getTsaCertReq();
            boolean tsaUseNonce = GeneralConfiguration.getInstance().getTsaUseNonce();

            // The time stamp authority certificate manager and the SSL context certificate manager
            // are both taken from the reliable certificates repository, and the client certificate
            // path and password come from configuration, so a failure in either source propagates
            // as one of the declared exceptions.
            CertificateManager timeStampAuthorityCertificateManager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
                    .getTimeStampAuthorityCertificateManager();

            String sslClientCertificate = GeneralConfiguration.getInstance().getSslClientCertificate();
            String sslClientCertificatePassword = GeneralConfiguration.getInstance().getSslClientCertificatePassword();
            CertificateManager sslContextCertificateManager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
                    .getSslContextCertificateManager();

            tsaServer = new TSAServer(tsaAddress, timeStampAuthorityCertificateManager, tsaDigestAlgorithm,
                    tsaCertReq, tsaUseNonce, sslClientCertificate, sslClientCertificatePassword, sslContextCertificateManager);
        }

        return tsaServer;
    }

}
