package br.com.selranix.certisigner.util;

import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.policies.SignaturePolicyFactory;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.xades4j.policy.CertificateTrustPoint;
import br.com.selranix.provider.ProviderNames;
import br.com.esec.jca.CryptoFactory;
import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.FileCRLRepository;
import br.com.esec.sdk.crl.OfflineCRLManager;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/** 
 * Classe utilitï¿½ria responsï¿½vel por disponilizar mï¿½todos que 
 * tratam dados relacionados a certificados. 
 * 
 */
public class CertificateUtils {

    /** Instï¿½ncia do logger desta classe ou de suas sub-classes. */
    private static Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

    /** Armazenamento dos certificados raiz da infra-estrutura de chaves pï¿½blicas.*/
    private static KeyStore trustAnchorsKeyStore = null;     

    /** Armazenamento dos certificados intermediï¿½rios da infra-estrutura de chaves pï¿½blicas.*/
    private static KeyStore intermediateKeyStore = null;        

    /** Armazenamento de certificados intermediï¿½rios da infra-estrutura de chaves pï¿½blicas em formato de CERTSTORE */
    private static CertStore intermediateCertStore = null;     

    /** Gerenciador de CRLs */
    private static CRLManagerInterface crlManager = null;      

    public CertificateUtils() throws SignerException {
        if (logger.isTraceEnabled()) { 
            // The anonymous class exists only to reach this constructor through reflection. Any
            // error there is swallowed, so trace logging never stops construction.
            try { Utilities.printLogConstructor(logger, new Object() { }.getClass().getEnclosingConstructor().getParameterTypes()); } catch (Exception e) {}
        } 
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia de trust anchor  
     * 
     * @throws SignerException 
     */
    @Deprecated
    public static KeyStore getTrustAnchorsKeyStore() throws SignerException {
        if (logger.isTraceEnabled()) { 
            // Runs only at trace level. The anonymous class exists only to name the enclosing
            // method.
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        // Shares its cache with the overload taking a CertificateManager. Whichever runs first
        // decides the contents.
        if (trustAnchorsKeyStore == null) {
            trustAnchorsKeyStore = getKeyStore(trustAnchorsKeyStore, "ROOT_CA");
        }   
        return trustAnchorsKeyStore; 
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia de trust anchor  
     * 
     * @throws SignerException 
     */
    public static KeyStore getTrustAnchorsKeyStore(CertificateManager certificateManager) throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        // Cached in a static field shared with the deprecated overload. After the first call it is
        // reused even when a different certificateManager is passed.
        if (trustAnchorsKeyStore == null) {
            trustAnchorsKeyStore = getKeyStore(trustAnchorsKeyStore, certificateManager, "ROOT_CA");
        }   
        return trustAnchorsKeyStore; 
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia de trust anchor.  
     * 
     * @throws SignerException 
     */
    @Deprecated
    public static KeyStore getRootKeyStore() throws SignerException {        
        return getTrustAnchorsKeyStore();
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia de trust anchor  
     * 
     * @throws SignerException 
     */
    public static KeyStore getRootKeyStore(CertificateManager certificateManager) throws SignerException {        
        return getTrustAnchorsKeyStore(certificateManager);
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia intermediï¿½ria. 
     * 
     * @throws SignerException 
     */
    @Deprecated
    public static KeyStore getIntermediateKeyStore() throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        if (intermediateKeyStore == null) {
            intermediateKeyStore = getKeyStore(intermediateKeyStore, "INTERMEDIATE_CA");
        }         
        return intermediateKeyStore;
    }

    /**
     * Realiza a recuperaï¿½ï¿½o e disponibiliza certificados de cadeia intermediï¿½ria.
     * 
     * @throws SignerException 
     */
    public static KeyStore getIntermediateKeyStore(CertificateManager certificateManager) throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        // Same caching rule as the trust anchor store: the first manager used decides the contents
        // for every later call.
        if (intermediateKeyStore == null) {
            intermediateKeyStore = getKeyStore(intermediateKeyStore, certificateManager, "INTERMEDIATE_CA");
        }         
        return intermediateKeyStore;
    }

    @Deprecated
    public static KeyStore getKeyStore(KeyStore keyStore, String... cas) throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        X509CertificateImpl certificate = null;
        CertificateManager certificateManager = null;
        try {

            // A store is built only when none is passed. A non-null keyStore comes back untouched;
            // null cas with a null store returns null. Every alias of each CA group is copied as a
            // trusted entry under that alias, so an alias repeated across groups keeps the last
            // one.
            if (keyStore == null && cas != null) {
                certificateManager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getDefaultCertificateManager();
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading from a null stream starts an empty store; nothing is read with the
                // password.
                keyStore.load(null, "0".toCharArray());
                for (String ca : cas) {                    
                    for (String aliasCA : certificateManager.aliases(ca)) {
                        certificate = certificateManager.getCertificate(ca, aliasCA);
                        keyStore.setCertificateEntry(aliasCA, certificate);
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SignerException(0, 0, 0, "NoSuchAlgorithmException: ", e);
        } catch (CertificateException e) {
            throw new SignerException(0, 0, 0, "CertificateException: ", e);
        } catch (IOException e) {
            throw new SignerException(0, 0, 0, "IOException: ", e);
        } catch (KeyStoreException e) {
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        } catch (CertificateManagerException e) {
            throw new SignerException(0, 0, 0, "CertificateManagerException: ", e);
        }
        return keyStore;
    }

    public static KeyStore getKeyStore(KeyStore keyStore, CertificateManager certificateManager, String... cas) throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        X509CertificateImpl certificate = null;

        try {

            // Same rules as the deprecated overload, but entries come from the caller's manager,
            // which must not be null when cas is given.
            if (keyStore == null && cas != null) {                
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, "0".toCharArray());
                for (String ca : cas) {                    
                    for (String aliasCA : certificateManager.aliases(ca)) {
                        certificate = certificateManager.getCertificate(ca, aliasCA);
                        keyStore.setCertificateEntry(aliasCA, certificate);
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SignerException(0, 0, 0, "NoSuchAlgorithmException: ", e);
        } catch (CertificateException e) {
            throw new SignerException(0, 0, 0, "CertificateException: ", e);
        } catch (IOException e) {
            throw new SignerException(0, 0, 0, "IOException: ", e);
        } catch (KeyStoreException e) {
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        } catch (CertificateManagerException e) {
            throw new SignerException(0, 0, 0, "CertificateManagerException: ", e);
        }
        return keyStore;
    }

    /**
     * Cria um novo KeyStore onde os certificados de acordo com a lista informada 
     * serï¿½o armazenados. 
     * 
     * @param keyStore {@link KeyStore} base a ser utilizado, se necessï¿½rio. 
     * @param certificates Array de certificados em formato Base64
     * @return O KeyStore populado de acordo com o parï¿½metro informado.
     * @throws SignerException 
     */
    public static KeyStore getNewKeyStore(KeyStore keyStore, String... certificates) throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        byte[] certificateInBytes = null;
        X509CertificateImpl certificate = null;

        try {

            // Null certificates returns the given store as it is, possibly null. A store that is
            // passed in is filled in place.
            if (certificates != null) {

                if (keyStore == null) {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, "0".toCharArray());
                }

                for (String certificateBase64 : certificates) {
                    certificateInBytes = Base64.decodeBase64(certificateBase64);
                    certificate = new X509CertificateImpl(certificateInBytes);

                    // The alias is the decimal serial number; serial 4660 gives "4660".
                    // Certificates sharing a serial, even from different issuers, keep only the
                    // last one.
                    keyStore.setCertificateEntry(certificate.getSerialNumber()+"", certificate);
                }                              
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SignerException(0, 0, 0, "NoSuchAlgorithmException: ", e);
        } catch (CertificateException e) {
            throw new SignerException(0, 0, 0, "CertificateException: ", e);
        } catch (IOException e) {
            throw new SignerException(0, 0, 0, "IOException: ", e);
        } catch (KeyStoreException e) {
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        } catch (X509Exception e) {
            throw new SignerException(0, 0, 0, "X509Exception: ", e);
        }
        return keyStore;
    }

    /** 
     * Gerenciador que recebe as tarefas relacionadas a LCR.
     * 
     * @return A instância do CRLManager.
     * @throws CRLRepositoryException  
     */
    public static CRLManagerInterface getCRLManager() throws CRLRepositoryException, SignerException  {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 

        File dir = null;

        // Created once. The offline or online choice and the cache path are read only on the first
        // call, so later configuration changes have no effect.
        if (crlManager == null) {

            dir = new File(GeneralConfiguration.getInstance().getPathToCrlCache());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (GeneralConfiguration.getInstance().isOfflineMode()) {
                crlManager = new OfflineCRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
            } else {                
                crlManager = new CRLManager(new FileCRLRepository(GeneralConfiguration.getInstance().getPathToCrlCache()));
            }
        }

        return crlManager;
    }

    /**
     * Recupera os certificados de cadeia intermediaria e gera um CERTSTORE.
     * 
     * @return O certstore de cadeia intermediaria.
     * @throws SignerException 
     */
    @Deprecated
    public static CertStore getIntermediateCertStore() throws SignerException {      
        if (intermediateCertStore == null) {
            intermediateCertStore = getCertStore(null, getIntermediateKeyStore());
        }          
        return intermediateCertStore;
    }

    public static CertStore getIntermediateCertStore(CertificateManager certificateManager) throws SignerException {      
        // Built once from the intermediate keystore and shared with the deprecated overload. It
        // holds the certificates present when it was created.
        if (intermediateCertStore == null) {
            intermediateCertStore = getCertStore(null, getIntermediateKeyStore(certificateManager));
        }          
        return intermediateCertStore;
    }

    /**
     * Método responsável por criar um {@link CertStore} baseado em um KeyStore.  
     * 
     * @param crls LCRs que também serão incluídas no CERTSTORE, se informadas.
     * @param keyStores Keystores que serï¿½o utilizados para geraï¿½ï¿½o do CERTSTORE.
     * @return O CertStore executado com os valores do KeyStore.
     * @throws SignerException 
     */    
    public static CertStore getCertStore(X509CRL[] crls, KeyStore... keyStores) throws SignerException {

        Enumeration<String> aliases = null;
        Collection<Object> l = new ArrayList<Object>();

        try {

            // Certificates from all stores come first, in alias order, then any CRLs. Null crls
            // adds nothing.
            for (KeyStore ks : keyStores) {
                aliases = ks.aliases();
                while (aliases.hasMoreElements())  
                    l.add(ks.getCertificate(aliases.nextElement()));
            }

            if (crls != null) {
                for (int i = 0; i < crls.length; i++) {
                    l.add(crls[i]);
                }
            }

            CertStore cs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(l));

            aliases = null;
            l = null;

            return cs;

        } catch (KeyStoreException e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(0, 0, 0, "InvalidAlgorithmParameterException: ", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(0, 0, 0, "NoSuchAlgorithmException: ", e);
        }    
    }

    /** 
     * Recupera as LCRs que estão no diretório de cache configurado.
     * 
     * @return As LCRs lidas do diretório de cache.
     * @throws SignerException Caso o diretório de cache não exista.
     */
    public static X509CRLImpl[] getCRLsFromDefaultPath() throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 

        String crlPath = null;
        File crlFolder = null;
        File files[] = null;
        InputStream in = null;
        List<X509CRLImpl> crls = new ArrayList<X509CRLImpl>();

        crlPath = GeneralConfiguration.getInstance().getPathToCrlCache();
        crlFolder = new File(crlPath);

        if (crlFolder.exists()) {
            files = crlFolder.listFiles();
            // Only plain files are read and subdirectories are ignored. A file that fails to open,
            // parse or cast to X509CRLImpl is logged and skipped, so an empty or wholly unreadable
            // folder yields an empty array.
            for (File f : files) {
                if (f.isFile()) {
                    in = null;
                    try {
                        in = new FileInputStream(f);
                        crls.add((X509CRLImpl)CertificateFactory.getInstance("X509", "J128").generateCRL(in));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);                        
                    }
                    finally {  
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        } else {
            // A missing cache folder is the only case that raises an error here.
            throw new SignerException(5, 0, 0, "Error - LCR file: "+crlPath+" does not exists!");
        }
        return crls.toArray(new X509CRLImpl[crls.size()]);
    }

    /**
     * Retorna um KeyStore vazio.
     *   
     * @return Um KeyStore definido como default
     * @throws SignerException 
     */
    public static KeyStore getEmptyKeyStore() throws SignerException {
        if (logger.isTraceEnabled()) { 
            Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod());
        } 
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, "0".toCharArray());
        } catch (NoSuchAlgorithmException e) {
            throw new SignerException(0, 0, 0, "NoSuchAlgorithmException: ", e);
        } catch (CertificateException e) {
            throw new SignerException(0, 0, 0, "CertificateException: ", e);
        } catch (IOException e) {
            throw new SignerException(0, 0, 0, "IOException: ", e);
        } catch (KeyStoreException e) {
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        }
        return keyStore;
    }

    /**
     * Verifica se o Certificate Chain satisfaz as regras de acordo com a poltica da ICP-BR para
     * formao de cadeia de Certificados.
     * 
     * @param chain O certificado do Signatrio primeiro na posio 0 do array. 
     * @param verifyDate Se deve ser verificado se os certificados no estavam expirados na data atual.
     * @param policyFile A poltica do arquivo de assinatura
     * @return true O certificado satisfaz a poltica, falso caso contrrio.
     * @throws SignerException 
     */   
    public static boolean checkChainCompliance(X509CertificateImpl chain[], boolean verifyDate, SignaturePolicyFile policyFile) throws SignerException {

        List<CertificateTrustPoint> trustPoints;
        // The minimum key length comes from the first signer algorithm entry of the policy, so the
        // policy must hold at least one. It is read before the chain argument is checked.
        BigInteger minKeySize = new BigInteger(policyFile.getPolicy().getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getAlgorithmConstraintSet().getSignerAlgConstraints().getAlgAndLengths().get(0).getMinKeyLength());
        boolean chainIsValid = false;
        X509CertificateImpl rootCert;

        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("chain cannot be null");
        }

        // The chain runs from the signer at index 0 up to the certificate nearest the anchor at
        // the last index.
        rootCert = chain[chain.length - 1];

        trustPoints = policyFile.getPolicy().getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoint();

        // A self-signed last certificate skips this check and goes straight to the trust point
        // match below. Otherwise it is accepted only if some trust point has its subject or issuer
        // as subject, compared by name only.
        if (!rootCert.getSubject().equals(rootCert.getIssuer())) {
            boolean issuedByTrustedAnchor = false;
            BigInteger minAnchorPathLen = BigInteger.valueOf(-1);

            for (CertificateTrustPoint trustPoint : trustPoints) {
                X509CertificateImpl issuerCert = null;
                try {
                    byte[] issuerCertInBytes = Base64.decodeBase64(trustPoint.getTrustPoint().getX509Certificate());
                    issuerCert = new X509CertificateImpl(issuerCertInBytes);
                } catch (X509Exception e) {
                    throw new SignerException(5, 0, 0, "N\u00e3o foi poss\u00edvel recuperar o certificado do trust point.");
                }

                if (rootCert.getSubject().equals(issuerCert.getSubject()) || rootCert.getIssuer().equals(issuerCert.getSubject())) {
                    issuedByTrustedAnchor = true;
                    break;
                }

                //se a certificateTrustPoint da poltica traz um pathLenConstraint, ento o caminho pode ser menor que o infinito
                BigInteger anchorPathLen = trustPoint.getPathLenConstraint();
                // minAnchorPathLen keeps the largest constraint among trust points that did not
                // match; it stays -1 when none of them carries one.
                if (anchorPathLen != null
                        && minAnchorPathLen.compareTo(anchorPathLen) < 0) {
                    minAnchorPathLen = anchorPathLen;
                }
            }

            if (!issuedByTrustedAnchor) {
                // With no constraint found, or a chain shorter than the kept constraint, the chain
                // is reported as incomplete; otherwise it is just not compliant. Example:
                // constraint 3 and a 2-certificate chain give 1 < 3 and throw; constraint 0 with
                // the same chain gives 1 < 0, false, and returns false.
                if (minAnchorPathLen.compareTo(BigInteger.ZERO) < 0
                        || chain.length - 1 < minAnchorPathLen.intValue()) {
                    throw new SignerException(5, 0, 0, "Incomplete certificate chain");
                } else {
                    return false;
                }
            }
        }

        // The first trust point that accepts the chain wins; an exception from isCompliant ends
        // the search instead of moving on to the next trust point.
        for (CertificateTrustPoint trustPoint : trustPoints) {
            if (isCompliant(trustPoint, chain, verifyDate, policyFile)) {
                chainIsValid = true;
                break;
            }
        }

        if (chainIsValid) {
            try {
                PublicKey key = chain[0].getPublicKey();
                // Key size is the RSA modulus bit length: a 2048-bit modulus passes a minimum of
                // 2048 and a 1024-bit one throws. When the RSA spec cannot be obtained for the
                // key, the size check is skipped and the chain stays valid.
                RSAPublicKeySpec spec = CryptoFactory.getFactory().createKeyFactory("RSA", ProviderNames.DEFAULT.getDescricao()).getKeySpec(key, RSAPublicKeySpec.class);
                if (spec.getModulus().bitLength() < minKeySize.intValue()) {
                    throw new SignerException(5, 0, 0, "SignerCertificate's key size is smaller than " + minKeySize);
                }
            } catch (GeneralSecurityException e) {
                //no possvel determinar o tamanho da chave, ento no nos preocupamos
            }
        }        

        return chainIsValid;
    }

    /** 
     * Verifica se o Certificate Chain est compatvel com um trust point.
     * O trust point  um par de certificate tree e path length constraint.
     * Um certificado em um trust point  compatvel com ele mesmo.
     * 
     * @param trustPoint O trust point.
     * @param chain O certificado do Signatrio primeiro na posio 0 do array.
     * @param verifyDate Se deve ser verificado se os certificados no estavam expirados na data atual. 
     * @param policyFile arquivo da Poltica utilizada.
     * @return true O certificado satisfaz a poltica, falso caso contrrio.
     * @throws SignerException se os certificados possurem datas de validade invlidas e flag verifyDate seja true
     */
    public static boolean isCompliant(CertificateTrustPoint trustPoint, X509CertificateImpl chain[], boolean verifyDate, SignaturePolicyFile policyFile) throws SignerException {
        boolean compliant = false;

        try {
            byte[] trustPointInBytes = Base64.decodeBase64(trustPoint.getTrustPoint().getX509Certificate());
            X509CertificateImpl issuerCert = new X509CertificateImpl(trustPointInBytes);   
            // Only the last chain element is tied to the trust point: it must equal the trust
            // point certificate or carry a signature that verifies with its key.
            if (!isSameOrIssuedBy(chain[chain.length - 1], issuerCert)) {
                return false;
            }
            // Link and date failures are thrown, not returned as false, so the search in
            // checkChainCompliance stops at the first trust point that matches the last
            // certificate.
            verifyChain(chain, verifyDate);

            // o limite de caminho vem do trust point informado
            BigInteger pathLenConstraint = trustPoint.getPathLenConstraint();
            X509CertificateImpl trustedSubject = issuerCert;
            X509CertificateImpl lastCert = chain[chain.length - 1];

            if (pathLenConstraint != null) {
                // Path length counts certificates above the signer, leaving out the trust point
                // when the chain ends in it. Example: three certificates ending in the trust point
                // give 1; three ending in a certificate it issued give 2. A null constraint means
                // no limit.
                int pathLen = chain.length - 1;
                if (lastCert.equals(trustedSubject)) {
                    pathLen--;
                }
                if (pathLen > pathLenConstraint.intValue()) {
                    throw new SignerException(5, 0, 0, "The chain path length ("
                            + pathLen
                            + ") is bigger than was expected ("
                            + pathLenConstraint + ")");
                }
            }       
            compliant = true;
        } catch (X509Exception e) {
            // no compatvel porque no possvel reconstruir o certificado do trust point
        } 

        return compliant;

    }    

    /**
     * Each certificate at i must name and be signed by the one at i+1. The last element only acts
     * as a signer here: its own signature and dates are never checked. The current time is taken
     * anew for each certificate.
     */
    private static void verifyChain(X509CertificateImpl chain[], boolean verifyDate) throws SignerException { 
        Date now = null;
        for (int i = 0; i < chain.length - 1; i++) {
            if (!chain[i].getIssuer().equals(chain[i + 1].getSubject())) {
                throw new SignerException(5, 0, 0, "Certificate at position ("+i+") was not issued by the certificate at position ("+(i+1)+")");
            }

            try {
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (Exception e) {
                SignerException ex = new SignerException(5, 0, 0, "Certificate at position ("+i+") was not signed by the certificate at position ("+(i+1)+")");
                ex.initCause(e);
                throw ex;
            }

            if (verifyDate) {
                now = new Date();
                try {
                    chain[i].checkValidity(now);
                } catch (CertificateExpiredException e) {
                    SignerException ex = new SignerException(5, 0, 0, "Certificate at position ("+i+") is expired. Now is "+now);
                    ex.initCause(e);
                    throw ex;
                } catch (CertificateNotYetValidException e) {
                    SignerException ex = new SignerException(5, 0, 0, "Certificate at position ("+i+") is not yet valid. Now is "+now);
                    ex.initCause(e);
                    throw ex;
                }
            }
        }
    }

    /**
     * True when both are equal, or when the subject's issuer name matches and its signature
     * verifies with the candidate's key. Any verify failure only yields false.
     */
    private static boolean isSameOrIssuedBy(X509CertificateImpl subject, X509CertificateImpl possibleIssuer) {
        boolean compatible = false;

        if (subject.equals(possibleIssuer)) {
            compatible = true;
        } else if (subject.getIssuer().equals(possibleIssuer.getSubject())) {
            try {
                subject.verify(possibleIssuer.getPublicKey());
                compatible = true;
            } catch (Exception e) {
                //no lana o erro porque a apenas queremos verificar que o certificado foi emitido pelo anchor certificate
            }
        }
        return compatible;
    }

    /**
     * Same test without the equality shortcut. A null subject yields false; a failed verification
     * is logged at info level and yields false.
     */
    public static boolean isIssuedBy(X509CertificateImpl subject, X509CertificateImpl possibleIssuer) {
        boolean compatible = false;

        if (subject != null && subject.getIssuer().equals(possibleIssuer.getSubject())) {
            try {
                subject.verify(possibleIssuer.getPublicKey());
                compatible = true;
            } catch (Exception e) {
                //no lana o erro porque a apenas queremos verificar que o certificado foi emitido pelo anchor certificate
                logger.info(e.getMessage());
            }
        }
        return compatible;
    }

    /**
     * Recupera a Política referenciada pelo elemento informado, já instanciada.
     * 
     * @param policyIdentifierElement Elemento cujo conteúdo é o OID da política.
     * @throws SignerException
     */
    public static SignaturePolicyFile getSignaturePolicyFileFromElement(Element policyIdentifierElement) throws SignerException {
        // The element's whole text content is used as the OID, whitespace included.
        return getSignaturePolicyFileFromOid(policyIdentifierElement.getTextContent());
    }

    /**
     * Recupera a Política correspondente ao OID informado, já instanciada.
     * 
     * @param policyIdentifier OID da política.
     * @throws SignerException
     */
    public static SignaturePolicyFile getSignaturePolicyFileFromOid(String policyIdentifier) throws SignerException {
        // The OID selects a policy version; that version's file bytes are loaded and handed to the
        // factory to build the policy.
        PolicyQualifierVersion versao = PolicyQualifier.getPolicyQualifierFromOid(policyIdentifier).getVersion();

        byte[] policyFileInBytes = PolicyUtil.getPolicyFile(versao);

        return SignaturePolicyFactory.getInstance().getFile(versao, policyFileInBytes).getPolicyFile();
    }

    /** Recupera a lista de certificados dos keystores.
     * 
     * @param keyStores
     * @throws SignerException Caso ocorra algum problema ao recuperar os certificados dos keystores
     */
    public static List<Certificate> getCertificatesFromKeyStores(KeyStore... keyStores) throws SignerException {
        Enumeration<String> aliases = null;
        List<Certificate> certificates = new ArrayList<Certificate>();
        try {
            // Stores are read in argument order and duplicates are kept. No stores gives an empty
            // list.
            for (KeyStore ks : keyStores) {
                aliases = ks.aliases();
                while (aliases.hasMoreElements())  
                    certificates.add(ks.getCertificate(aliases.nextElement()));
            }
        } catch (KeyStoreException e) {
            logger.error(e.getMessage(), e);
            throw new SignerException(0, 0, 0, "KeyStoreException: ", e);
        }
        return certificates; 
    }

}
