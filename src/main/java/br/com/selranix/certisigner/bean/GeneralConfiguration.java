package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**   
 * <p>This class loads and makes accessible all general configurations of the system!</p>
 *
 * <p><b>Title:</b> GeneralConfiguration.java</p>
 * <p><b>Description:</b> Loads and makes accessible all general configurations of the system!</p>
 */
public final class GeneralConfiguration {

	/* Logger component */
	private static Logger logger = LoggerFactory.getLogger(GeneralConfiguration.class);
	
	/* Private constructor, use getInstance() */
	private GeneralConfiguration(String pathToCrlCache,
								 String offlineMode,
							     String dateFormat, 
							     String timeFormat,
							     String keyUsageEnforce,
							     String keyUsageExtendedEnforce,
							     String encryptionAlgorithm,
							     String dataDigestAlgorithm,
							     String pathToCrlRepository,
							     String pathToOcspRepository,
							     String pathToSignerRepository,
							     String pathToPoliciesRepository,
							     String pathToXmlLPA,
							     String pathToCmsLPA,
							     String criptoAlgorithm,
							     String criptoKeySize,
							     String criptoProvider,
							     String criptoIvSize,
							     String hardwareRepository,
							     String hsmLibName,
							     int hsmSlotNumber,
							     String proxyHost,
							     int proxyPort,
							     String proxyUser,
							     String proxyPassword,
							     String autoPost,
							     String tsaAddress,
							     String tsaDigestAlgorithm,
							     String tsaCertReq,
							     String tsaUseNonce,
							     String sslClientCertificate,
							     String sslClientCertificatePassword) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous class is used only to learn the enclosing constructor for trace
				// logging; any reflection failure is swallowed so tracing can never block
				// construction.
				Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			} //end try
		} //end if
		
		this.pathToCrlCache = pathToCrlCache;
		// Boolean.parseBoolean yields true only for "true" in any case; null or anything else
		// gives false.
		this.offlineMode = Boolean.parseBoolean(offlineMode);
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		this.keyUsageEnforce = Boolean.parseBoolean(keyUsageEnforce);
		this.keyUsageExtendedEnforce = Boolean.parseBoolean(keyUsageExtendedEnforce);
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.dataDigestAlgorithm = dataDigestAlgorithm;
		this.tsaAddress = tsaAddress;
		this.tsaDigestAlgorithm = tsaDigestAlgorithm;
		this.tsaCertReq = Boolean.parseBoolean(tsaCertReq);
		this.tsaUseNonce = Boolean.parseBoolean(tsaUseNonce);
		this.sslClientCertificate = sslClientCertificate;
		this.sslClientCertificatePassword = sslClientCertificatePassword;
		this.pathToCrlRepository = pathToCrlRepository;
		this.pathToOcspRepository = pathToOcspRepository;
		this.pathToSignerRepository = pathToSignerRepository;
		this.pathToPoliciesRepository = pathToPoliciesRepository;
		this.pathToXmlLPA = pathToXmlLPA;
		this.pathToCmsLPA = pathToCmsLPA;
		this.criptoAlgorithm = criptoAlgorithm;
		this.criptoProvider = criptoProvider;

		try {
			// An unparsable or null value falls back to 128, matching the field default.
			this.criptoKeySize = Integer.parseInt(criptoKeySize);
		}
		catch (NumberFormatException e) {
			logger.error("Exception converting String to Integer. Using default value");
			this.criptoKeySize = 128;
		}

		try {
			// An unparsable or null value falls back to 16.
			this.criptoIvSize = Integer.parseInt(criptoIvSize);
		} catch (NumberFormatException e) {
			logger.error("Exception converting String to Integer. Using default value");
			this.criptoIvSize = 16;
		}
		
		this.hardwareRepository = hardwareRepository;
		this.hsmLibName = hsmLibName;
		this.hsmSlotNumber = hsmSlotNumber;
		
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.autoPost = Boolean.parseBoolean(autoPost);
		
	} //end constructor

	private String pathToCrlCache = null;
	private String dateFormat = null;
	private String timeFormat = null;
	private boolean keyUsageEnforce = true;
	private boolean keyUsageExtendedEnforce = true;
	private String encryptionAlgorithm = null;
	private String dataDigestAlgorithm = null;
	private String tsaAddress = null;
	private String tsaDigestAlgorithm = null;
	private boolean tsaCertReq = false;
	private boolean tsaUseNonce = false;
	private String sslClientCertificate = null;
	private String sslClientCertificatePassword = null;
	private String pathToCrlRepository = null;
	private boolean offlineMode;
	private String pathToSignerRepository = null;
	private String pathToOcspRepository = null;
	private String pathToPoliciesRepository = null;
	private String pathToXmlLPA = null;
	private String pathToCmsLPA = null;
	private String criptoAlgorithm = null;
	private int criptoKeySize = 128;
	private String criptoProvider = null;
	private int criptoIvSize = 16;
	private String hardwareRepository = null;
	private String hsmLibName;
	private int hsmSlotNumber = -1;
	private static Map<Integer, CertificateManagerRepo> certificateManagerRepos = new HashMap<Integer, CertificateManagerRepo>();
	private String proxyHost = null;
	private int proxyPort = -1;
	private String proxyUser = null;
	private String proxyPassword = null;
	private boolean autoPost;


	/* Singleton instance */
	private static GeneralConfiguration instance = null;
	

	/**
	 * <p>Returns the single instance of this class.</p>
	 * @return the single instance of this class.
	 */
	public static GeneralConfiguration getInstance() throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
		} //end if
		
		// There is no synchronization, so two threads arriving while instance is null can both
		// build it, and the last assignment wins.
		if (instance == null) {
			
			if (logger.isTraceEnabled()) {
				Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
			} //end if
			
			try {
				Properties properties = loadProperties(RepositoryServiceFactory.getGeneralConfigurationFile());

				String defaultFolder = System.getProperty("user.home") + File.separator + "Certisigner" + File.separator;

				// The repo map is static and shared; clearing it first keeps ids from an earlier
				// failed load out of this one.
				certificateManagerRepos.clear();
				// Must run before the repository factory call below, which receives the filled
				// map.
				loadCertificateManagers(properties, "pathToCertificateManager");

				RepositoryServiceFactory.getReliableCertificatesRepositoryInstance(certificateManagerRepos);

				
				// Defaults sit under the user's home folder, e.g. "/home/x/Certisigner/crls".
				// resolveFolderPath throws if a configured non-blank path is missing, so a bad
				// path aborts the whole load.
				String pathToCrlCache = resolveFolderPath("pathToCrlCache", properties.getProperty("pathToCrlCache", defaultFolder + "crls"));
				String offlineMode = properties.getProperty("offlineMode", "false");
				String dateFormat = properties.getProperty("dateFormat", "dd/MM/yyyy");
				String timeFormat = properties.getProperty("timeFormat", "HH:mm:ss");
				String keyUsageEnforce = properties.getProperty("keyUsageEnforce", "true");
				String keyUsageExtendedEnforce = properties.getProperty("keyUsageExtendedEnforce", "true");
				String encryptionAlgorithm = properties.getProperty("encryptionAlgorithm", "RSA");
				String dataDigestAlgorithm = properties.getProperty("dataDigestAlgorithm", "SHA-256");

				String pathToPoliciesRepository = resolveFolderPath("pathToPoliciesRepository", properties.getProperty("pathToPoliciesRepository", defaultFolder + "policy-signature/policies"));
				String pathToXmlLPA = properties.getProperty("pathToXmlLPA");
				String pathToCmsLPA = properties.getProperty("pathToCmsLPA");
				String pathToCrlRepository = resolveFolderPath("pathToCrlRepository", properties.getProperty("pathToCrlRepository", defaultFolder + "policy-signature/repository/crl"));
				String pathToOcspRepository = resolveFolderPath("pathToOcspRepository", properties.getProperty("pathToOcspRepository", defaultFolder + "policy-signature/repository/ocsp"));
				String pathToSignerRepository = resolveFolderPath("pathToSignerRepository", properties.getProperty("pathToSignerRepository", defaultFolder + "policy-signature/repository/signer"));
				String criptoAlgorithm = properties.getProperty("criptoAlgorithm", "AES/CBC/PKCS5Padding");
				String criptoKeySize = properties.getProperty("criptoKeySize", "128");
				String criptoProvider = properties.getProperty("criptoProvider", "SunJCE");
				String criptoIvSize = properties.getProperty("criptoIvSize", "16");
				String hardwareRepository = properties.getProperty("hardwareRepository", "JSS");
				String hsmLibName = properties.getProperty("hsmLibName");
				// -1 stays when the slot is absent or not a number; the parse error is only logged
				// at debug level.
				int    hsmSlotNumber = -1;

				if (properties.getProperty("hsmSlotNumber") != null) {
					try {
						hsmSlotNumber = Integer.parseInt(properties.getProperty("hsmSlotNumber"));
					} catch (NumberFormatException e) {
						logger.debug("Not important - NumberFormatException: {}", e.getMessage());
					} //end try
				} //end if

				String tsaAddress = properties.getProperty("tsaAddress");
				// Called only to check that the folder exists; the value itself is not kept.
				resolveFolderPath("tsaTrustedCa", properties.getProperty("tsaTrustedCa"));
				String tsaDigestAlgorithm = properties.getProperty("tsaDigestAlgorithm", "SHA1");
				String tsaCertReq = properties.getProperty("tsaCertReq", "true");
				String tsaUseNonce = properties.getProperty("tsaUseNonce", "true");
				String sslClientCertificate = properties.getProperty("sslClientCertificate");
				String sslClientCertificatePassword = properties.getProperty("sslClientCertificatePassword");
				// Existence check only, as for tsaTrustedCa.
				resolveFolderPath("sslTrustedCa", properties.getProperty("sslTrustedCa"));
				String proxyHost = properties.getProperty("proxy.host");
				String proxyPortValue = properties.getProperty("proxy.port");
				String proxyUser = properties.getProperty("proxy.user");
				String proxyPassword = properties.getProperty("proxy.password");
				String autoPost = properties.getProperty("autoPost", "true");
				// Result unused; reading it has no effect.
				properties.getProperty("hostTecnology", "JAVA");

				// As with the slot, -1 marks an absent or unparsable port.
				int proxyPort = -1;
				if (proxyPortValue != null) {
					try {
						proxyPort = Integer.parseInt(proxyPortValue);
					} catch (NumberFormatException e) {
						logger.debug("Not important - proxyPort: {}", e.getMessage());
					} //end try
				} //end if

				// The instance is assigned only after every step above succeeded, so a failed load
				// leaves instance null and the next call retries.
				instance = new GeneralConfiguration(pathToCrlCache,
													offlineMode,
						 							dateFormat, 
						 							timeFormat, 
						 							keyUsageEnforce, 
						 							keyUsageExtendedEnforce, 
						 							encryptionAlgorithm, 
						 							dataDigestAlgorithm,
						 							pathToCrlRepository,
						 							pathToOcspRepository,
						 							pathToSignerRepository,
						 							pathToPoliciesRepository,
						 							pathToXmlLPA,
						 							pathToCmsLPA,
						 							criptoAlgorithm,
						 							criptoKeySize,
						 							criptoProvider,
						 							criptoIvSize,
													hardwareRepository,
													hsmLibName,
													hsmSlotNumber,
													proxyHost,
													proxyPort,
													proxyUser,
													proxyPassword,
													autoPost,
													tsaAddress,
													tsaDigestAlgorithm,
													tsaCertReq,
													tsaUseNonce,
													sslClientCertificate,
													sslClientCertificatePassword);
			} catch (Exception e) {
				// A non-null exception message replaces the file-based text, so the file name
				// appears only when the cause had no message.
				String message = new StringBuilder("Error while trying to access file ").append(RepositoryServiceFactory.getGeneralConfigurationFile()).toString();
				if ((e.getMessage() != null)) {
					message = e.getMessage();
				} //end if
				logger.error(message);
				throw new SignerException(message);
			} //end try
		} //end if
		
		return instance;
	} //end getInstance
	
	/**
	 * Reads the file into Properties and, if it does not exist, first writes a commented template
	 * with sample values. Any failure, including writing the template, becomes a SignerException.
	 */
	private static Properties loadProperties(String generalConfigurationFile) throws SignerException {
		Properties properties = new Properties();

		try {
			// First we load all the general configurations of the system!
			File generalProperties = new File(generalConfigurationFile);
			logger.info("Trying to read general.properties at: {}", generalProperties.getAbsolutePath());
			// Creates a default configuration file if none exists
			if (generalProperties.exists() == false) {
				if (logger.isTraceEnabled()) {
					Utilities.printLogMethod(logger, new Object() {
					}.getClass().getEnclosingMethod());
				} //end if
				

				// Repeats the check above, so in this flow it is always true.
				if (generalProperties.exists() == false) {
					FileOutputStream fstream = new FileOutputStream(
							generalProperties);
					PrintWriter out;

					// The template is written through the platform default charset, while
					// Properties.load reads ISO-8859-1, so only ASCII content reads back
					// unchanged.
					out = new PrintWriter(fstream);
					out.println("#Inform the path where your reliable certificates are stored");
					out.println("#");
					out.println("#    It must have the following sub folders");
					out.println("#");
					out.println("#    |");
					out.println("#    |- INTERMEDIATE_CA");
					out.println("#    |");
					out.println("#    |- ROOT_CA");
					out.println("#    -");
					out.println("#");
					out.println("#");
					out.println("");
					out.println("# ID is a unique number to identify repositories");
					out.println("#pathToCertificateManager.ID.local = diretory or pfx file");
					out.println("");
					out.println("#pathToCertificateManager.ID.default = true");
					out.println("# This id now is treated as default. Only one default (the first found) is allowed. ");
					out.println("#   At least one is required. If none, id 1 will be treated as default ");
					out.println("");
					out.println("#pathToCertificateManager.ID.name  = Default reliable certificates chain");
					out.println("# This value should not be duplicated");
					out.println("# The following names are treated as special names and if an \".name\" is configured with this, the system will automatically use it to their purpose");
					out.println("#");
					out.println("#\t\tDEFAULT");
					out.println("#\t\tAUTHENTICATION");
					out.println("#\t\tSIGNATURE");
					out.println("#\t\tCRYPTOGRAPHY");
					out.println("#\t\tTIMESTAMP_AUTHORITY");
					out.println("#\t\tSSL_CONTEXT");
					out.println("#\t\tOTHER");
					out.println("");
					out.println("#Inform the type of repository (Directory, Capi, JKS or PFX)");
					out.println("#pathToCertificateManager.ID.type  = Directory");
					out.println("");
					out.println("#Inform Certificate Manager's password if it needs one");
					out.println("#pathToCertificateManager.ID.password =");
					out.println("");
					out.println("#Samples");
					out.println("# Configuration 1");
					out.println("#pathToCertificateManager.1.local = C:/desenvolvimento/projetos/Testes/Certisigner/trusted-ca");
					out.println("#pathToCertificateManager.1.name  = DEFAULT");
					out.println("#pathToCertificateManager.1.type  = DIRECTORY");
					out.println("#pathToCertificateManager.1.password =");
					out.println("#");
					out.println("# Configuration 2");
					out.println("#pathToCertificateManager.2.local = C:/desenvolvimento/projetos/Testes/Certisigner/cadeia-producao.pfx");
					out.println("#pathToCertificateManager.2.name = AUTHENTICATION");
					out.println("#pathToCertificateManager.2.type = PFX");
					out.println("#pathToCertificateManager.2.password = 1234");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform the path were LCR will be downloaded");
					out.println("pathToCrlCache =");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform format used to print dates");
					out.println("dateFormat = dd/MM/yyyy");
					out.println();
					out.println("#Inform format used to print time");
					out.println("timeFormat = HH:mm:ss");
					out.println();
					out.println("#Inform the Secure Hash Algorithm to be used  (SHA1 or SHA-256)");
					out.println("dataDigestAlgorithm = SHA-256");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform if key usage should be enforced. (true or false)");
					out.println("keyUsageEnforce = true");
					out.println();
					out.println("#Inform if extended key usage should be enforced. (true or false)");
					out.println("keyUsageExtendedEnforce = true");
					out.println();
					out.println("#Inform the Encryption Algorithm to be used  (RSA or DSA)");
					out.println("encryptionAlgorithm = RSA");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("# TimeStamp Configuration");
					out.println("#Inform the URL from your TimeStamp Server");
					out.println("tsaAddress = http://localhost:8080/sdk-act-sample/tspRequest");
					out.println("#Inform the path where your reliable tsa certificates are stored");
					out.println("tsaTrustedCa = /resource/input/trusted/trusted-tsa");
					out.println("#Inform Certificate Manager's password if it needs one");
					out.println("tsaTrustedCaPin = changeit");
					out.println("#Inform the Time Stamp Secure Hash Algorithm to be used with Time Stamp Servers  (SHA1 or SHA-256)");
					out.println("tsaDigestAlgorithm = SHA-256");
					out.println("#Inform true to add tsa certificate in timestamp");
					out.println("tsaCertReq = true");
					out.println("#Inform true to use nonce in timestamp request");
					out.println("tsaUseNonce = true");
					out.println();
					out.println("#TSA ssl client authentication");
					out.println("#Inform the certificate File used to connect to the Time Stamp Server");
					out.println("sslClientCertificate =/Arquivos/cert-carimbo-ssl.pfx");
					out.println("#Inform the certificate password");
					out.println("sslClientCertificatePassword = 123456");
					out.println("#Inform the path where your reliable ssl certificates are stored");
					out.println("sslTrustedCa = /resource/input/trusted/trusted-ssl");
					out.println("#Inform Certificate Manager's password if it needs one");
					out.println("sslTrustedCaPin = changeit");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#The following attributes are necessary to CAdes and XAdes signatures");
					out.println();
					out.println("#Inform the path to your repository were you maintain the CRLs used into signatures");
					out.println("pathToCrlRepository = C:/Certisigner/policy-signature/repository/crl");
					out.println();
					out.println("#Inform the path to your repository were you maintain the OCSP used into signatures");
					out.println("pathToOcspRepository = C:/Certisigner/policy-signature/repository/ocsp");
					out.println();
					out.println("#Inform the path to your repository were you maintain the signer used into signatures");
					out.println("pathToSignerRepository = C:/Certisigner/policy-signature/repository/signer");
					out.println();
					out.println("#Inform the path where the policies are stored and/or will be updated.");
					out.println("pathToPoliciesRepository = C:/Certisigner/repository/policies");
					out.println();
					out.println("#Inform the URL or Path where the XML LPA file can be found.");
					out.println("pathToXmlLPA = http://politicas.icpbrasil.gov.br/LPAv2.xml");
					out.println();
					out.println("#Inform the URL or Path where the CMS LPA file can be found.");
					out.println("pathToCmsLPA = http://politicas.icpbrasil.gov.br/LPAv2.cer");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform the Cripto Algorithm name.");
					out.println("criptoAlgorithm = AES/CBC/PKCS5Padding");
					out.println();
					out.println("#Inform the URL or Path where the CMS LPA file can be found.");
					out.println("criptoKeySize = 128");
					out.println();
					out.println("#Inform the Cripto Provider name.");
					out.println("criptoProvider = SunJCE");
					out.println();
					out.println("#Inform the URL or Path where the CMS LPA file can be found.");
					out.println("criptoIvSize = 16");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform the hardware Repository Type to use. Values might be PKCS11 or JSS or HSM.");
					out.println("hardwareRepository = JSS");
					out.println();
					out.println("#Inform the HSM Library Name to use with HSM. Don't fill up if your solution doesn't use HSM.");
					out.println("hsmLibName =");
					out.println();
					out.println("#Inform the HSM Slot Number to use with HSM. Don't fill up if your solution doesn't use HSM.");
					out.println("hsmSlotNumber = -1");
					out.println();
					out.println("offlineMode = false");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Inform proxy server's address");
					out.println("proxy.host =");
					out.println();
					out.println("#Inform proxy server's port");
					out.println("proxy.port = -1");
					out.println();
					out.println("#Inform proxy server's user");
					out.println("proxy.user =");
					out.println();
					out.println("#Inform proxy server's password");
					out.println("proxy.password =");
					out.println();
					out.println("#####################################################################################################################");
					out.println();
					out.println("#Applet parameters");
					out.println();
					out.println("#Inform true to post by applet");
					out.println("autoPost = true");
					out.println();
					out.println("#Inform JAVA or .NET");
					out.println("hostTecnology = JAVA");
					out.println();

					// Closing flushes the template before it is read back below.
					out.close();
				}
				//end if
			}
			//end if
			
			properties.load(new FileInputStream(generalProperties));
			
		} catch (Exception e) {
			String message = new StringBuilder("Error while trying to access file ").append(generalConfigurationFile).toString();
			if ((e.getMessage() != null)) {
				message = e.getMessage();
			} //end if
			logger.error(message);
			throw new SignerException(message);
		} //end try
		
		return properties;
	}
	
	
	/**
	 * <p>Reload the Reliable Certificates Repository General Properties file!</p>
	 * 
	 * @throws SignerException
	 */
	public static void reloadReliableCertificatesProperties() throws SignerException {
		// The stores are rebuilt from the re-read file as getInstance first built them; the rest
		// of the singleton is not reloaded.
		Properties properties = loadProperties(RepositoryServiceFactory.getGeneralConfigurationFile());
		certificateManagerRepos.clear();
		loadCertificateManagers(properties, "pathToCertificateManager");
		RepositoryServiceFactory.getReliableCertificatesRepositoryInstance(certificateManagerRepos);
	} //end reloadReliableCertificatesProperties

	/**
	 * Returns null for null input and the trimmed value otherwise. A blank value passes without a
	 * check; a non-blank one must exist on disk or loading fails.
	 */
	private static String resolveFolderPath(String propertyName, String value) throws SignerException {
		if (value == null) {
			return null;
		}

		value = value.trim();

		if (value.length() > 0 && !new File(value).exists()) {
			throw new SignerException("Folder configured in " + propertyName + 
					" does not exist: " + value + ". Please don't use backslash (\\) in general.properties file.");
		}

		return value;
	}


	private static void loadCertificateManagers(Properties properties, String propertyPrefix) throws SignerException {

		Set<String> propertyNames = properties.stringPropertyNames();
		// A set, so the several keys of one id (local, type, name, password, default) yield that
		// id only once, and iteration order over ids is not defined.
		Set<Integer> ids = new HashSet<Integer>();
		for (Object property: propertyNames) {
			String propertyName = ((String)property);
			if (propertyName.startsWith(propertyPrefix)) {
				// Takes the second dot-separated segment as the numeric id, e.g.
				// "pathToCertificateManager.2.local" gives 2. A key that has the prefix but no
				// numeric second segment throws NumberFormatException, which getInstance turns
				// into a SignerException.
				ids.add(Integer.parseInt(propertyName.split("\\.")[1]));
			}
		}

		boolean hasDefault = false;
		for (int id: ids) {
			//Loading repository itself

			String local = properties.getProperty(propertyPrefix+"."+id+".local");
			// Only checks that a non-blank path exists on disk and throws if it does not; the
			// returned trimmed value is discarded, so the untrimmed property is what gets stored
			// below.
			resolveFolderPath(propertyPrefix+"."+id+".local", local);

			// An id with no local path is skipped silently, so it can neither be the default nor
			// be registered.
			if (local == null || local.equals("")) {
				continue;
			}

			// This converted copy is never used afterwards; the repo is built from the raw
			// property again.
			local = local.replace("\\", File.separator);

			// Both local and type must be present for an id to be registered; an id with a local
			// path but no type is dropped without error.
			if ((properties.getProperty(propertyPrefix+"."+id+".local") != null) && (properties.getProperty(propertyPrefix+"."+id+".type") != null)) {

				boolean isDefault = false;

				isDefault = Boolean.parseBoolean(properties.getProperty(propertyPrefix+"."+id+".default", "false"));
				if (isDefault) {
					// Because ids are visited in hash-set order, which duplicate is reported is
					// not defined, but any second "default = true" always fails.
					if (hasDefault) {
						throw new SignerException("Only one certificate manager store can be set default");
					}
					hasDefault = true;
				} //end if
				CertificateManagerRepo certificateManagerRepo = new CertificateManagerRepo(id, 
						properties.getProperty(propertyPrefix+"."+id+".type"), 
						properties.getProperty(propertyPrefix+"."+id+".name"), 
						properties.getProperty(propertyPrefix+"."+id+".local"), 
						properties.getProperty(propertyPrefix+"."+id+".password", ""),
						isDefault);
				certificateManagerRepos.put(id, certificateManagerRepo);
			} //end if
		} //end for
		// Loading fails unless exactly one registered id has "default = true"; the template text
		// about id 1 becoming the default when none is set is not what this code does.
		if (!hasDefault) {
			throw new SignerException("At least one store should be set to default");
		}
	} //end loadCertificateManagers

	/**
	 * <p>Returns the path and/or name for the crl cache</p>
	 * @return the path and/or name for the crl cache
	 */
	public final String getPathToCrlCache() {
		return this.pathToCrlCache;
	}

	/**
	 * <p>Returns the date format string</p>
	 * @return the date format string
	 */
	public final String getDateFormat() {
		return this.dateFormat;
	}

	/**
	 * <p>Returns the time format string</p>
	 * @return the time format string
	 */
	public final String getTimeFormat() {
		return this.timeFormat;
	}
	
	/**
	 * <p>Returns true if key usage is configured to enforce</p>
	 * @return true if key usage is configured to enforce
	 */
	public final boolean isKeyUsageEnforce() {
		return this.keyUsageEnforce;
	}
	
	/**
	 * <p>Returns true if extended key usage is configured to enforce</p>
	 * @return true if extended key usage is configured to enforce
	 */
	public final boolean isKeyUsageExtendedEnforce() {
		return this.keyUsageExtendedEnforce;
	}
	
	/**
	 * <p>Returns the encryption algorithm</p>
	 * @return the encryption algorithm
	 */
	public final String getEncryptionAlgorithm() {
		return this.encryptionAlgorithm;
	}
	
	/**
	 * <p>Returns the data digest algorithm</p>
	 * @return the data digest algorithm
	 */
	public final String getDataDigestAlgorithm() {
		return this.dataDigestAlgorithm;
	}
	
	/**
	 * <p>Returns the path and/or name for the crl repository</p>
	 * @return the path and/or name for the crl repository
	 */
	public final String getPathToCRLRepository() {
		return this.pathToCrlRepository;
	}
	
	/**
	 * <p>Returns the path and/or name for the ocsp repository</p>
	 * @return the path and/or name for the ocsp repository
	 */
	public final String getPathToOcspRepository() {
		return this.pathToOcspRepository;
	}
	
	/**
	 * <p>Returns the path and/or name for the signer repository</p>
	 * @return the path and/or name for the signer repository
	 */
	public final String getPathToSignerRepository() {
		return this.pathToSignerRepository;
	}
	
	/**
	 * <p>Returns the signature algorithm</p>
	 * @return the signature algorithm
	 */
	public final String getSignatureAlgorithm() {
		// Builds a JCA-style name and drops hyphens, e.g. "SHA-256" and "RSA" give
		// "SHA256withRSA".
		return (getDataDigestAlgorithm() + "with" + getEncryptionAlgorithm()).replace("-", "");
	}
	
	/**
	 * <p>Change the data digest algorithm used to create signature</p>
	 * @param dataDigestAlgorithm
	 */
	public final void setDataDigestAlgorithm(String dataDigestAlgorithm) {
		this.dataDigestAlgorithm = dataDigestAlgorithm;
	}
	
	/**
	 * <p>Change the Encryption algorithm used to create signature</p>
	 * @param encryptionAlgorithm
	 */
	public final void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	
	/**
	 * <p>Returns the path where policies are stored</p>
	 * @return
	 */
	public final String getPathToPoliciesRepository() {
		return this.pathToPoliciesRepository;
	}
	
	/**
	 * <p>Returns the path and/or URL of the XML version of LPA</p>
	 * @return
	 */
	public final String getPathToXmlLPA() {
		return this.pathToXmlLPA;
	}
	
	/**
	 * <p>Returns the path and/or URL of the CMS version of LPA</p>
	 * @return
	 */
	public final String getPathToCmsLPA() {
		return this.pathToCmsLPA;
	}

	/**
	 * Returns the Cripto Algorithm.
	 * @return
	 */
	public final String getCriptoAlgorithm() {
		return this.criptoAlgorithm;
	}

	/**
	 * Returns the Cripto Key size.
	 * @return
	 */
	public final int getCriptoKeySize() {
		return this.criptoKeySize;
	}

	/**
	 * Returns the Cripto Provider name.
	 * @return
	 */
	public final String getCriptoProvider() {
		return this.criptoProvider;
	}

	/**
	 * Returns the Cripto IV size.
	 * @return
	 */
	public final int getCriptoIvSize() {
		return this.criptoIvSize;
	}

	/**
	 * Returns the Hardware Repository's type.
	 * @return
	 */
	public final RepositoryType getHardwareRepository() {
		// Throws NullPointerException if hardwareRepository is null; getInstance always supplies
		// "JSS" when the key is absent.
		String repositoryType = hardwareRepository;
		RepositoryType repositoryTypeValue = null;
		
		if(repositoryType.equalsIgnoreCase("PKCS11")) {
			repositoryTypeValue = RepositoryType.CERTIFICATE_REPOSITORY_PKCS11;
		} //end if
		else if(repositoryType.equalsIgnoreCase("HSM")) {
			repositoryTypeValue = RepositoryType.CERTIFICATE_REPOSITORY_HSM;
		} //end if
		else {
			repositoryTypeValue = RepositoryType.CERTIFICATE_REPOSITORY_JSS;
		} //end else
		
		return repositoryTypeValue;
	}

	/**
	 * Returns the HSM Library Name.
	 * @return
	 */
	public final String getHsmLibName() {
		return this.hsmLibName;
	}

	/**
	 * Returns the HSM Slot Number.
	 * @return
	 */
	public final int getHsmSlotNumber() {
		return this.hsmSlotNumber;
	}

	/**
	 * Returns offline mode.
	 * @return
	 */
	public final boolean isOfflineMode() {
		return this.offlineMode;
	}


	/**
	 * Returns proxy host name or IP address.
	 * @return
	 */
	public final String getProxyHost() {
		return this.proxyHost;
	}

	/**
	 * Change proxy host name or IP address.
	 * @param proxyHost
	 */
	public final void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	} //end setProxyHost

	/**
	 * Returns proxy port.
	 * @return
	 */
	public final int getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * Change proxy port.
	 * @param proxyPort
	 */
	public final void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	} //end setProxyPort

	/**
	 * Returns user used to authenticate at proxy.
	 * @return
	 */
	public final String getProxyUser() {
		return this.proxyUser;
	}

	/**
	 * Change user used to authenticate at proxy.
	 * @param proxyUser
	 */
	public final void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	} //end setProxyUser

	/**
	 * Returns password used to authenticate at proxy.
	 * @return
	 */
	public final String getProxyPassword() {
		return this.proxyPassword;
	}
	
	/**
	 * Change password used to authenticate at proxy.
	 * @param proxyPassword
	 */
	public final void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	} //end setProxyPassword

	/**
	 * Returns true if applet should post automatically. 
	 * @return
	 */
	public final boolean isAutoPost() {
		return this.autoPost;
	}

	/**
	 * Change applet auto-post property. 
	 * @param autoPost
	 */
	public final void setAutoPost(boolean autoPost) {
		this.autoPost = autoPost;
	} //end setAutoPost

	/**
	 * Returns the time stamp server address.
	 * @return
	 */
	public final String getTsaAddress() {
		return this.tsaAddress;
	}

	/**
	 * Change the time stamp server address.
	 * @param tsaAddress
	 */
	public final void setTsaAddress(String tsaAddress) {
		this.tsaAddress = tsaAddress;
	} //end setTsaAddress

	/**
	 * Returns the time stamp digest algorithm.
	 * @return
	 */
	public final String getTsaDigestAlgorithm() {
		return this.tsaDigestAlgorithm;
	}

	/**
	 * Change the time stamp digest algorithm.
	 * @param tsaDigestAlgorithm
	 */
	public final void setTsaDigestAlgorithm(String tsaDigestAlgorithm) {
		this.tsaDigestAlgorithm = tsaDigestAlgorithm;
	} //end setTsaDigestAlgorithm

	/**
	 * Returns true if the tsa certificate should be added to the time stamp.
	 * @return
	 */
	public final boolean getTsaCertReq() {
		return this.tsaCertReq;
	}

	/**
	 * Change whether the tsa certificate should be added to the time stamp.
	 * @param tsaCertReq
	 */
	public final void setTsaCertReq(boolean tsaCertReq) {
		this.tsaCertReq = tsaCertReq;
	} //end setTsaCertReq

	/**
	 * Returns true if a nonce should be used in time stamp requests.
	 * @return
	 */
	public final boolean getTsaUseNonce() {
		return this.tsaUseNonce;
	}

	/**
	 * Change whether a nonce should be used in time stamp requests.
	 * @param tsaUseNonce
	 */
	public final void setTsaUseNonce(boolean tsaUseNonce) {
		this.tsaUseNonce = tsaUseNonce;
	} //end tsaUseNonce

	/**
	 * Returns the ssl client certificate file.
	 * @return
	 */
	public final String getSslClientCertificate() {
		return this.sslClientCertificate;
	}

	/**
	 * Change the ssl client certificate file.
	 * @param sslClientCertificate
	 */
	public final void setSslClientCertificate(String sslClientCertificate) {
		this.sslClientCertificate = sslClientCertificate;
	} //end sslClientCertificate

	/**
	 * Returns the ssl client certificate password.
	 * @return
	 */
	public final String getSslClientCertificatePassword() {
		return this.sslClientCertificatePassword;
	}

	/**
	 * Change the ssl client certificate password.
	 * @param sslClientCertificatePassword
	 */
	public final void setSslClientCertificatePassword(String sslClientCertificatePassword) {
		this.sslClientCertificatePassword = sslClientCertificatePassword;
	} //end sslClientCertificatePassword

} //end GeneralConfiguration
