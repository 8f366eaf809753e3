package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateManagerRepo;
import br.com.selranix.certisigner.bean.CertisignerVersion;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PKCS11HardwareConfig;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.ReliableCertificatesRepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.CapiSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.FileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.HardwareRepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.JSSSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.JksFileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.PfxFileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.lpa.LPACmsManager;
import br.com.selranix.certisigner.xades4j.lpa.LPAXmlManager;
import br.com.selranix.license.LicenseManagerValidator;
import br.com.esec.j128.J128;
import br.com.esec.license.InvalidLicenseException;
import br.com.esec.license.License;
import br.com.esec.pkcs.pkcs11.sc.OpencardProperties;
import br.com.esec.pkcs.pkcs9.CounterSignatureAttribute;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.pkcs.pkcs9.UnstructuredNameAttribute;
import br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute;
import br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute;
import br.com.esec.pkix.x509.microsoft.UPN_OtherName;
import br.com.esec.sdk.certificate.ICPBrasilInformation;
import br.com.esec.sdk.xmldsig.SignatureXmlAbstract;
import br.com.esec.util.libs.DownloadLibs;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.InputStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a factory to create differents signature repositories
 */
public final class RepositoryServiceFactory {

    private static Logger logger = LoggerFactory.getLogger(RepositoryServiceFactory.class);
    private static Pkcs11CertificateRepository pkcs11Repository = null;
    private static CapiRepositoryService capiRepository = null;
    private static PfxFileCertificateSignerInterface pfxSigner = null;
    private static JksFileCertificateSignerInterface jksSigner = null;
    private static JSSSignerInterface jssRepository = null;
    private static HashMap<PKCS11HardwareConfig, HardwareRepositoryInterface> hsmRepositories = new HashMap<PKCS11HardwareConfig, HardwareRepositoryInterface>();
    private static KeyStoreRepositorySigner certificateRepository = null;
    private static String pfxPath = "";
    private static String jksPath = "";
    private static boolean licenseLoaded = false;
    private static String generalConfigurationFile = System.getProperty("user.dir") + File.separator + "general.properties";

    private RepositoryServiceFactory() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging is best effort
            }
        }
    }

    public static boolean isLicenseOK() {
        return licenseLoaded;
    }

    /**
     * Returns an instance of the signature repository. The current option
     * available is "CERTIFICATE_REPOSITORY_REPO"
     *
     * @param type the repository type that will be used
     * @throws SignerException
     * @return an implementation of RepositorySignerInterface
     */
    public static RepositorySignerInterface getInstance(RepositoryType type) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        if (!licenseLoaded) {
            addLicense();
        }

        // The type is compared with ==, so a null type returns null here. The other overloads call
        // equals and would throw on null.
        if (type == RepositoryType.CERTIFICATE_REPOSITORY_REPO) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_REPO);
            // One KeyStoreRepositorySigner is shared by all callers for the life of the class.
            if (certificateRepository == null) {
                certificateRepository = new KeyStoreRepositorySigner();
            }
            return certificateRepository;
        }

        return null;

    }

    /**
     * Returns an instance of the CAPI signature repository.
     *
     * @throws SignerException
     * @return an implementation of CapiSignerInterface
     */
    public static CapiSignerInterface getInstance() throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_CAPI);
        if (!licenseLoaded) {
            addLicense();
        }
        // The CAPI repository is created once and then reused.
        if (capiRepository == null) {
            capiRepository = new CapiRepositoryService();
        }
        return capiRepository;

    }

    /**
     * Returns an instance of the signature hardware repository. It gets the
     * hardware repository type from the general configuration.
     *
     * @param pin the pin access code to the smartcard
     * @throws SignerException
     * @return an implementation of HardwareRepositoryInterface
     */
    public static HardwareRepositoryInterface getInstance(String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        // Passing -1 and null makes the four-argument overload take the HSM slot and library name
        // from the general configuration.
        return getInstance(GeneralConfiguration.getInstance().getHardwareRepository(), pin, -1, null);
    }

    /**
     * Returns an instance of the signature repository. The current options
     * available are "CERTIFICATE_REPOSITORY_PKCS11", "CERTIFICATE_REPOSITORY_HSM",
     * "CERTIFICATE_REPOSITORY_JSS" and "CERTIFICATE_REPOSITORY_FILE_CER"
     *
     * @param type the repository type that will be used
     * @param pin the pin access code to the smartcard
     * @throws SignerException
     * @return an implementation of RepositoryInterface
     */
    public static RepositoryInterface getInstance(RepositoryType type, String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_HSM)
                || type.equals(RepositoryType.CERTIFICATE_REPOSITORY_JSS)
                || type.equals(RepositoryType.CERTIFICATE_REPOSITORY_PKCS11)) {
            // All hardware types go through the four-argument overload, with -1 and null standing
            // for "use the configured slot and library".
            return getInstance(type, pin, -1, null);
        } else if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_CER)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_CER);
            // A new CER signer is created on every call and is not cached.
            return new CerFileCertificateSigner(pin);
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of the signature repository. The current options
     * available are "CERTIFICATE_REPOSITORY_PKCS11", "CERTIFICATE_REPOSITORY_JSS"
     * and "CERTIFICATE_REPOSITORY_HSM"
     *
     * @param type the repository type that will be used
     * @param pin the pin access code to the smartcard
     * @param slot the smartcard reader slot where the smartcard is inserted
     * @throws SignerException
     * @return an implementation of HardwareRepositoryInterface
     */
    public static HardwareRepositoryInterface getInstance(RepositoryType type, String pin, int slot) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        return getInstance(type, pin, slot, null);
    }

    /**
     * Returns an instance of the signature repository. The current options
     * available are "CERTIFICATE_REPOSITORY_PKCS11", "CERTIFICATE_REPOSITORY_JSS"
     * and "CERTIFICATE_REPOSITORY_HSM"
     *
     * @param type the repository type that will be used
     * @param pin the pin access code to the smartcard
     * @param slot the smartcard reader slot where the smartcard is inserted
     * @param hsmLibName the HSM library name
     * @throws SignerException
     * @return an implementation of HardwareRepositoryInterface
     */
    public static HardwareRepositoryInterface getInstance(RepositoryType type, String pin, int slot, String hsmLibName) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        logger.debug("Getting instance of RepositoryType = {}", type);

        if (!licenseLoaded) {
            addLicense();
        }

        
        // The PKCS#11 and JSS repositories are cached after the first call. A different pin on a
        // later call is ignored and the first instance is returned.
        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_PKCS11)) {
            if (pkcs11Repository == null) {
                pkcs11Repository = new Pkcs11CertificateRepository(pin.toCharArray());
            }
            return pkcs11Repository;
        } else if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_JSS)) {
            if (jssRepository == null) {
                jssRepository = new JssRepository(pin.toCharArray());
            }
            return jssRepository;
        } else if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_HSM)) {

            // -1 means no slot was given. The configured slot is used instead, and if that is also
            // -1 the call fails below.
            if (slot == -1) {
                slot = GeneralConfiguration.getInstance().getHsmSlotNumber();
            }

            if (hsmLibName == null) {
                hsmLibName = GeneralConfiguration.getInstance().getHsmLibName();
            }

            // Both values must be resolved either from the arguments or from the configuration.
            // Otherwise a SignerException is thrown rather than returning null.
            if (slot != -1 && hsmLibName != null) {
                HardwareRepositoryInterface hri;
                // The cache key combines the library, slot and pin, so each distinct combination
                // gets its own HSMSignerService. Entries are never removed.
                PKCS11HardwareConfig config = new PKCS11HardwareConfig(hsmLibName, slot, pin.toCharArray());

                if (!hsmRepositories.containsKey(config)) {
                    hri = new HSMSignerService(slot, pin.toCharArray(), hsmLibName);
                    hsmRepositories.put(config, hri);
                } else {
                    hri = hsmRepositories.get(config);
                }

                return hri;
            } else {
                throw new SignerException("Slot number and hsmLibName are mandatory parameters");
            }
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateBytes the byte array that contains the certificate bytes
     * @param pin the pin access code to the certificate
     * @param keystorePassword the password of the keystore
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, byte[] certificateBytes, String pin, String keystorePassword) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            // The byte-array and stream overloads always build a new repository and overwrite
            // pfxSigner; the path-based overload then sees that pfxSigner is not pfxPath's and rebuilds.
            pfxSigner = new PfxCertificateRepository(certificateBytes, pin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateBytes the byte array that contains the certificate bytes
     * @param pin the pin access code to the certificate
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, byte[] certificateBytes, String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }
        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            pfxSigner = new PfxCertificateRepository(certificateBytes, pin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateBytes the byte array that contains the certificate bytes
     * @param privateKeyBytes the byte array that contains the private key bytes
     * @param certificatePin the pin access code to the certificate
     * @param keystorePin the pin access code to the Keystore
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, byte[] certificateBytes, byte[] privateKeyBytes, String certificatePin, String keystorePin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            pfxSigner = new PfxCertificateRepository(certificateBytes, privateKeyBytes, certificatePin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateBytes the byte array that contains the certificate bytes
     * @param privateKeyBytes the byte array that contains the private key bytes
     * @param pin the pin access code to the certificate
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, byte[] certificateBytes, byte[] privateKeyBytes, String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            pfxSigner = new PfxCertificateRepository(certificateBytes, privateKeyBytes, pin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateIS the InputStream that contains the certificate bytes
     * @param pin the pin access code to the certificate
     * @param keystorePassword the password of the keystore
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, InputStream certificateIS, String pin, String keystorePassword) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            pfxSigner = new PfxCertificateRepository(certificateIS, pin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * option available is "CERTIFICATE_REPOSITORY_FILE_PFX"
     *
     * @param type the repository type that will be used
     * @param certificateIS the InputStream that contains the certificate bytes
     * @param pin the pin access code to the certificate
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, InputStream certificateIS, String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            pfxSigner = new PfxCertificateRepository(certificateIS, pin);
            return pfxSigner;
        } else {
            return null;
        }
    }

    /**
     * Returns an instance of FileCertificateSignerInterface. The current
     * options available are "CERTIFICATE_REPOSITORY_FILE_PFX" and "CERTIFICATE_REPOSITORY_FILE_JKS"
     *
     * @param type the repository type that will be used
     * @param certificateFilePath the path to the certificate file
     * @param pin the pin access code to the certificate
     * @throws SignerException
     * @return an implementation of FileCertificateSignerInterface
     */
    public static FileCertificateSignerInterface getInstance(RepositoryType type, String certificateFilePath, String pin) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        if (!licenseLoaded) {
            addLicense();
        }

        if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX);
            // Reuse is decided by a case-insensitive path comparison, when pfxSigner is still the one
            // opened from pfxPath. A different pin for the same path still returns the existing signer.
            if (pfxSigner != null && pfxPath.equalsIgnoreCase(certificateFilePath) && pfxPath.equals(pfxSigner.getPathToFileCertificate())) {
                return pfxSigner;
            } else {
                // The path is stored and the old signer is cleared before construction. If the
                // constructor throws, pfxSigner stays null and the next call rebuilds it.
                pfxPath = certificateFilePath;
                pfxSigner = null;
                pfxSigner = new PfxCertificateRepository(pfxPath, pin);
                return pfxSigner;
            }
        } else if (type.equals(RepositoryType.CERTIFICATE_REPOSITORY_FILE_JKS)) {
            logger.debug("Getting instance of RepositoryType = {}", RepositoryType.CERTIFICATE_REPOSITORY_FILE_JKS);
            if (jksSigner != null && jksPath.equalsIgnoreCase(certificateFilePath)) {
                return jksSigner;
            } else {
                // Same reuse rule as for PFX, with its own cached path and instance.
                jksPath = certificateFilePath;
                jksSigner = null;
                jksSigner = new JksFileRepository(jksPath, pin);
                return jksSigner;
            }
        } else {
            return null;
        }
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     * The licence files are located in the current directory and their names will be:
     * license.xml and general.properties.
     *
     * @throws SignerException
     */
    public static void addLicense() throws SignerException {
        // Both files are looked up in the working directory. No logback file is passed, so logging
        // is left unchanged.
        String licensePath = System.getProperty("user.dir") + File.separator + "license.xml";
        String propertiesFilePath = System.getProperty("user.dir") + File.separator + "general.properties";
        addLicense(new File(licensePath), new File(propertiesFilePath));
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     * The licence files are located in the directory specified in the parameter
     * filesDirectoryPath and their names will be: license.xml, general.properties
     * and logback.xml (optional).
     *
     * @param filesDirectoryPath the path where the license files are located
     * @throws SignerException
     */
    public static void addLicense(String filesDirectoryPath) throws SignerException {
        addLicense(filesDirectoryPath, true);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     * The licence files are located in the directory specified in the parameter
     * filesDirectoryPath and their names will be: license.xml, general.properties
     * and logback.xml (optional).
     *
     * @param filesDirectoryPath the path where the license files are located
     * @param windows whether the installation of the native libraries is checked
     * @throws SignerException
     */
    public static void addLicense(String filesDirectoryPath, boolean windows) throws SignerException {
        String licensePath = filesDirectoryPath + File.separator + "license.xml";
        String propertiesFilePath = filesDirectoryPath + File.separator + "general.properties";
        // The logback file is optional. If it does not exist, it is ignored by the main overload.
        String loggedFilePath = filesDirectoryPath + File.separator + "logback.xml";
        addLicense(new File(licensePath), new File(propertiesFilePath), new File(loggedFilePath), windows);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licensePath the path where the license file is located
     * @param propertiesFilePath the path where the properties file is located
     * @param logBackPath the path where the logback xml file is located
     * @throws SignerException
     */
    public static void addLicense(String licensePath, String propertiesFilePath, String logBackPath) throws SignerException {
        addLicense(new File(licensePath), new File(propertiesFilePath), new File(logBackPath));
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licensePath the path where the license file is located
     * @param propertiesFilePath the path where the properties file is located
     * @param logBackPath the path where the logback xml file is located
     * @param windows whether the installation of the native libraries is checked
     * @throws SignerException
     */
    public static void addLicense(String licensePath, String propertiesFilePath, String logBackPath, boolean windows) throws SignerException {
        addLicense(new File(licensePath), new File(propertiesFilePath), new File(logBackPath), windows);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licenseFile the license file object
     * @param propertiesFile and the ptoperties file object
     * @param logbackxmlFile the logback xml file object
     * @throws SignerException
     */
    public static void addLicense(File licenseFile, File propertiesFile, File logbackxmlFile) throws SignerException {
        addLicense(licenseFile, propertiesFile, logbackxmlFile, true);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licensePath the path where the license file is located
     * @param propertiesFilePath the path where the properties file is located
     * @throws SignerException
     */
    public static void addLicense(String licensePath, String propertiesFilePath) throws SignerException {
        addLicense(new File(licensePath), new File(propertiesFilePath));
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licensePath the path where the license file is located
     * @param propertiesFilePath the path where the properties file is located
     * @param windows whether the installation of the native libraries is checked
     * @throws SignerException
     */
    public static void addLicense(String licensePath, String propertiesFilePath, boolean windows) throws SignerException {
        // Passing null for the logback file skips logging configuration.
        addLicense(new File(licensePath), new File(propertiesFilePath), null, windows);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licenseFile the license file object
     * @param propertiesFile and the ptoperties file object
     * @throws SignerException
     */
    public static void addLicense(File licenseFile, File propertiesFile) throws SignerException {
        addLicense(licenseFile, propertiesFile, null, true);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licenseFile the license file object
     * @param propertiesFile and the ptoperties file object
     * @param windows whether the installation of the native libraries is checked
     * @throws SignerException
     */
    public static void addLicense(File licenseFile, File propertiesFile, boolean windows) throws SignerException {
        addLicense(licenseFile, propertiesFile, null, windows);
    }

    /**
     * Adds license information. This method is called in the begin of the execution
     * of the SDK. It guarantees that all libraries will be correctly registered.
     *
     * @param licenseFile the license file object
     * @param propertiesFile and the ptoperties file object
     * @param logbackxmlFile the logback xml file object
     * @param windows whether the installation of the native libraries is checked
     * @throws SignerException
     */
    public static void addLicense(File licenseFile, File propertiesFile, File logbackxmlFile, boolean windows) throws SignerException {

        // Logback is reconfigured before the already-loaded check, so every call that passes an
        // existing logback file resets and reloads logging, even when the license is already in
        // place.
        if (logbackxmlFile != null && logbackxmlFile.exists()) {
            try {
                LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(lc);
                // The context is reset before configuring so the new file replaces the current
                // appenders and levels instead of adding to them.
                lc.reset();
                configurator.doConfigure(logbackxmlFile.getAbsolutePath());
            } catch (JoranException joranException) {
                throw new SignerException(0, 0, 0, "Error reading log file configuration.");
            }
        }

        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {
            }.getClass().getEnclosingMethod());
        }

        // Once loading has succeeded, later calls return here and skip all file checks and
        // provider registration. The property file path from a later call is not used.
        if (licenseLoaded) {
            logger.info("License is already loaded");
            return;
        }

        if (!licenseFile.exists()) {
            throw new SignerException(0, 0, 0, "License file not found.");
        }

        if (licenseFile.isDirectory()) {
            throw new SignerException(0, 0, 0, "License must be a file not a directory.");
        }

        if (!propertiesFile.exists()) {
            throw new SignerException(0, 0, 0, "general.propesties file not found.");
        }

        if (propertiesFile.isDirectory()) {
            throw new SignerException(0, 0, 0, "general.properties must be a file not a directory.");
        }

        // Recorded before any provider or license step, so this path changes even if loading fails
        // further down.
        generalConfigurationFile = propertiesFile.getAbsolutePath();

        try {
            // Checked first so repeated attempts after a failure do not register the J128 provider
            // twice.
            if (Security.getProvider("J128") == null) {
                Security.addProvider(new J128());
            }

            // This runs on every load attempt. Whether or not BC is already present, it ends up
            // re-added at the end of the provider list.
            addBouncyCastleProvider();

            // XML signatures are bound to the provider name, so this depends on the J128
            // registration above having run.
            SignatureXmlAbstract.setProvider("J128");

            boolean checkInstallation = windows;

            String eSecLicense = "AAABMiNlLVNlYyBQcm9kdWN0IExpY2Vuc2UNCiKSmXZtPhBrJAA0IVLoNmB5OuI5XVOKBRYrRNVnOYwkNP8kCJNkvB1AHnanXv89GSHMH3mcKf7HoTvvEaM5R9YWTdJ2DNgdxMGZNsZeiEB7bX8alO5ihFRpNOarsPJtGn1PDLqPSYSAf80FQpmqHz5eVVPEQ75kfN1KtUgcFsE1B7YAEgL1EHpeE3p3FLk2s4EeFLNnfwWsa4qcopGSQGQ3bEJjB7Nie2OlBWEnF6h3XNxfYRQaorMOckCpfk6iNZdgmOLaUH3DUKbJXZArWJoRMsETQROfItF7Ke0nERRtNVReQM0cRX2CRJQ0ESAfebArDFb8DVPipW5zXDBsXg2yMLdmr018bnXrdP6uOIVqDfZyCBVDH5wFMiLKHOOC7PswDGkXAqSrV/dVZSJp+yPEoevXtjuXLfi9ObIxVVTmv9SVzU8VO0cPeLA4GjFeQK+KsA0hXzCm1Z5qhUw8RGfgx6CnmVQTEsd0xx3p0uV92zO5j1cLluUbm4NcmrlV93o97AHMeg8WyQjhQrtaPCtYsi7WVpCWZHZcxE01ciHtPZrrE6kEhTc8oFuGjiwaR8a9+SbEvAHfYqwucHgErntInL/OCnr9owXBQ9fmbAqbKVygTetcHbMLBDvWOcW+u9UIH8I1x/f8u7xPHqyu00s0FiyoF5TAYb2mkRXhzKn2tPEFbBONX19kR08dzrp94tB6G5kRa3kLLh+rKuJN";
            String licenseInfo = "Acme Trust Services, Uso Interno";

            try {
                // This must be set before License.addLicense so that the check flag is in effect
                // while the license registers its libraries.
                DownloadLibs.setCheckInstallation(checkInstallation);
                License.addLicense(licenseInfo, eSecLicense);
            } catch (InvalidLicenseException ile) {
                logger.error("InvalidLicenseException: {}", ile.getMessage());
                // On an invalid license the J128 provider is removed again, so a later attempt
                // starts without it and re-adds it.
                Security.removeProvider("J128");
                throw new SignerException(1, 1, 1, ile.getMessage(), ile);
            }

            logger.info("Registering properties");
            // These registrations run once per successful load. A failure after this point leaves
            // them in place, and the next attempt runs them again.
            ICPBrasilInformation.registerOtherNames();
            OpencardProperties.getInstance();
            SigningTimeAttribute.register();
            CounterSignatureAttribute.register();
            UnstructuredNameAttribute.register();
            ETSICommitmentTypeAttribute.register();
            ETSISignatureTimeStampTokenAttribute.register();
            // This registers UPN_OtherName for the OID 1.3.6.1.4.1.311.20.2.3.
            UPN_OtherName.registerOtherName("1.3.6.1.4.1.311.20.2.3", UPN_OtherName.class);
            
            // This loads the general configuration before the proxy is set, because the proxy
            // values are read from it.
            GeneralConfiguration.getInstance();
            ProxyConfigurator.configureProxy(
                    GeneralConfiguration.getInstance().getProxyHost(), 
                    GeneralConfiguration.getInstance().getProxyPort(), 
                    GeneralConfiguration.getInstance().getProxyUser(), 
                    GeneralConfiguration.getInstance().getProxyPassword());

            LicenseManagerValidator licenseValidator = new LicenseManagerValidator();

            // The license file is validated only after the providers and configuration are set up.
            // A failure here throws, and the outer catch wraps it.
            if (!licenseValidator.validate(licenseFile.getAbsolutePath(), CertisignerVersion.getProductId(), CertisignerVersion.getVersion())) {
                String errors = formatMessages(licenseValidator.getHmMessages());
                logger.error("License Error: " + errors);
                if (errors != null) {
                    throw new SignerException(0, 0, 0, "License error(s): " + errors);
                } else {
                    throw new SignerException(0, 0, 0, "There are some errors in your licence file. Please verify.");
                }
            }

            // Print information about the license
            logger.info("*******************************************************************************************");
            logger.info("License Infos:");
            logger.info(licenseValidator.getHmMessages().get("info"));
            logger.info("*******************************************************************************************");

            //Setting LPA location
            String pathToPoliciesRepository = GeneralConfiguration.getInstance().getPathToPoliciesRepository();
            // LPA loading is optional. It is skipped when the policies path is null or empty, and
            // each manager's failure is only logged, so a bad LPA file never stops the license
            // from loading.
            if (pathToPoliciesRepository != null && !pathToPoliciesRepository.equals("")) {
                String cmsLpaFile = GeneralConfiguration.getInstance().getPathToCmsLPA();
                try {
                    logger.info("Loading LPACms from file: {}", cmsLpaFile);
                    new LPACmsManager(cmsLpaFile, pathToPoliciesRepository);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }

                String xmlLpaFile = GeneralConfiguration.getInstance().getPathToXmlLPA();
                try {
                    logger.info("Loading LPAXml from file: {}", xmlLpaFile);
                    new LPAXmlManager(xmlLpaFile, pathToPoliciesRepository);
                } catch (Exception e) {
                    logger.error(e.getMessage());                    
                }                
            }

            // This is set only after every step above has succeeded. Any exception leaves it
            // false, so the next getInstance call runs addLicense again.
            licenseLoaded = true;

        } catch (Exception e) {
            logger.error("Exception: {}", e.getMessage());
            throw new SignerException(1, 1, 2, e.getMessage(), e);
        }
    }

    /**
     * This joins validator messages as "(key)value" separated by " - ", leaving out keys that
     * start with "cert". For example, {a=x, b=y} gives "(a)x - (b)y" in map iteration order. An
     * empty map gives "".
     */
    private static String formatMessages(HashMap<String, String> messages) {
        String errorTxt = "";

        Set<String> keys = messages.keySet();
        for (String key : keys) {
            if (key.startsWith("cert")) {
                continue;
            }

            String value = messages.get(key);

            if (errorTxt.length() > 0) {
                errorTxt += " - ";
            }
            errorTxt += "(" + key + ")" + value;
        }

        return errorTxt;
    }

    /**
     * Security.addProvider appends at the lowest priority. When BC is already installed, removing
     * it and adding it again moves it to the end of the list and replaces the instance.
     */
    public static void addBouncyCastleProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Trace logging failures are swallowed, so logging can never stop the reload.
     */
    public static synchronized void restartReliableCertificateChain() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging is best effort
            }
        }
        try {
            // A reload failure is only logged. Callers are not told, and the previous
            // reliable-certificate data stays as it was.
            GeneralConfiguration.reloadReliableCertificatesProperties();
        } catch (SignerException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public static synchronized ReliableCertificatesRepositoryInterface getReliableCertificatesRepositoryInstance() throws SignerException {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging is best effort
            }
        }

        return ReliableCertificatesRepositoryService.getInstance();
    }

    public static synchronized ReliableCertificatesRepositoryInterface getReliableCertificatesRepositoryInstance(Map<Integer, CertificateManagerRepo> managers) throws SignerException {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging is best effort
            }
        }

        return ReliableCertificatesRepositoryService.getInstance(managers);
    }

    /**
     * @return the generalConfigurationFile
     */
    public static String getGeneralConfigurationFile() {
        return generalConfigurationFile;
    }
}
