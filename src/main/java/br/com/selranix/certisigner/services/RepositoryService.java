/*
 * Provides the shared base for certificate repositories: a subclass supplies the crypto device and
 * its certificate-and-key pairs, and this class turns them into certificate lists, lookups by
 * serial number, signing chains and PKCS#7 provider settings. getCertificatesWithPrivateKey loads
 * the device into contUsuario, and getProviderName, getCertAndKey and getPKCS7ProviderConf read
 * that field, so those methods see a device only after a successful listing call. Validation goes
 * through CertificateValidationService built on a CertificateManager from the
 * reliable-certificates repository, and montaArrayX509 optionally uses it to filter certificates.
 * It also pulls subject, alternative-name and ICP-Brasil identity fields into a map and computes
 * message digests.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.CertisignerVersion;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.pkix.x509.extns.X509SubjectAltNameExtension;
import br.com.esec.pkix.x509.imp.X509GeneralName;
import br.com.esec.pkix.x509.imp.X509GeneralNameList;
import br.com.esec.pkix.x509.imp.X509GeneralNameListQuery;
import br.com.esec.pkix.x509.imp.X509OtherName;
import br.com.esec.pkix.x509.imp.X509RFC822Name;
import br.com.esec.pkix.x509.microsoft.UPN_OtherName;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.providerconf.SimpleSignatureFactory;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.certificate.ICPBrasilInformation;
import br.com.esec.sdk.certificate.LegalPersonInformation;
import br.com.esec.sdk.certificate.PersonInformation;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply getRepoName, getCertificatesFromCryptoDevice and getCryptoDevice, declared
 * abstract below, and the listing and lookup methods here are built on those three.
 */
public abstract class RepositoryService implements RepositoryInterface {
	private static Logger logger = LoggerFactory.getLogger(RepositoryService.class);
	
	/**
	 * Device loaded by getCertificatesWithPrivateKey; it stays null until that call succeeds.
	 * While it is unset, getProviderName and getPKCS7ProviderConf return defaults, and
	 * getCertAndKey puts null into the pair it builds.
	 */
	protected CryptoDevice contUsuario = null;
	/**
	 * Returned unchanged by getKeyStore; it is package-private, so code in this package can set
	 * it.
	 */
	KeyStore			   keyStore	   = null;
	
	public RepositoryService() {
		if (logger.isTraceEnabled()) {
			try {
				// An empty anonymous subclass gives access to this constructor's parameter types
				// for the trace log; any failure is swallowed, so logging never stops
				// construction.
				Class<?>[] parameterTypes = new Object() { }.getClass().getEnclosingConstructor().getParameterTypes();
				Utilities.printLogConstructor(logger, parameterTypes); 
			} catch (Exception e) {}
		}
	}
	
	@Override
	public String getVersion() {
		return CertisignerVersion.getVersion();
	}
	
	@Override
	abstract public String getRepoName();
	
	@Override
	public String getProviderName() {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Before a device is loaded, the fixed provider name below is reported instead.
		if ( contUsuario != null ) {
			return contUsuario.getProvider();
		}
		else {
			return "J128";
		}
	}
	
	
	/*
	 * Obtêm um vetor de CertificateAndKey com os certificados 
	 * e respectivas chavas privadas para assinatura
	 */
	abstract public CertificateAndKey[] getCertificatesFromCryptoDevice() throws GeneralSecurityException, SignerException;
	
	
	
	/*
	 * Obtém o dispositivo criptográfico do repositório
	 */
	protected abstract CryptoDevice getCryptoDevice() 
			throws CryptoDeviceException, GeneralSecurityException, KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, SignerException;

	
	/*
	 * Obtêm as informações do certificado passado
	 */
	@Override
	public String getCertificateInformation(X509Certificate cert) {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Holds the three numbered lines. It stays empty when cert is null, which makes the method
		// return null rather than an empty string.
		StringBuffer certInfo = new StringBuffer();
		if(cert != null){
			certInfo.append("1) Owner: " + cert.getSubjectDN().getName() + "\n");
			certInfo.append("2) Issuer: " + cert.getIssuerDN().getName() + "\n");
			certInfo.append("3) Valid from: " + cert.getNotBefore().toString() + " until: " + cert.getNotAfter().toString());
		} else {
			// A null certificate is only logged as a warning; nothing is thrown.
			SignerException e = new SignerException(23, 0, 0, "Choosen certificate is null");
			logger.warn(e.getTxtDocument());
		}
		if (certInfo.length() > 0)
			return certInfo.toString();
		else
			return null;		
	}
	
	
	@Override
	public Map<Information, String> getCPFCNPJInfofromCertificate(X509Certificate cert) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		ICPBrasilInformation issCert = null;
		String upn = "";
		
		// The date pattern comes from the global configuration and is used for the validity dates
		// and the ICP-Brasil birth dates alike.
		SimpleDateFormat sdf = new SimpleDateFormat(GeneralConfiguration.getInstance().getDateFormat());
		
		try {
			// Any other X509Certificate (e.g. from CertificateParser.getX509Certificate) is re-read as the library's own.
			X509CertificateImpl certE = cert instanceof X509CertificateImpl ? (X509CertificateImpl) cert : new X509CertificateImpl(cert.getEncoded());
			// May return null, in which case the map gets only the general certificate entries
			// below.
			issCert = (ICPBrasilInformation.getICPBrasilInformation(certE));
			Map<Information, String> retCert = new HashMap<Information, String>();

			//dados do certificado
			if (certE.getSubject() != null) {
				
				// Absent subject attributes are stored as empty strings, so these keys hold text
				// rather than null when the attribute is missing.
				retCert.put(Information.X509PRINCIPAL_COMMON_NAME, certE.getSubject().getFirst(X509Principal.COMMON_NAME) != null ? certE.getSubject().getFirst(X509Principal.COMMON_NAME) : "");

				String email_address = "";
				// When present, the subject alternative names supply the e-mail and the UPN;
				// without the extension, both keep their empty defaults until the fallback below.
				X509SubjectAltNameExtension altnames = (X509SubjectAltNameExtension) certE.getExtensions().getExtension(X509SubjectAltNameExtension.OID);
				if (altnames != null) {
					//email
					X509GeneralNameList list = altnames.getNames();
					// Query type 1 selects the RFC 822 (e-mail) names, and only the first one is
					// kept.
					X509GeneralName[] names = list.get(new X509GeneralNameListQuery.TYPE(1));
					if (names.length > 0) {
						email_address = ((X509RFC822Name) names[0]).getText();
					}
					
					//UPN - User principal name
					names = list.get(new X509GeneralNameListQuery.TYPE(0));
					// Type 0 entries are otherName values; each is checked for the UPN OID, and if
					// several match, the last one wins.
					for (int i = 0; i < names.length; i++) {
						if (((X509OtherName) names[i]).getOid().equalsIgnoreCase("1.3.6.1.4.1.311.20.2.3")) {
							upn = ((UPN_OtherName) names[i]).getUPN();
						}
					}
					
				} 
				
				// With no e-mail in the alternative names, the subject's EMAIL_ADDRESS attribute
				// is used, or an empty string if that is absent too.
				if (email_address.equalsIgnoreCase("")) {
					//emailaddress deve estar no campo email_address
					email_address = certE.getSubject().getFirst(X509Principal.EMAIL_ADDRESS) != null ? certE.getSubject().getFirst(X509Principal.EMAIL_ADDRESS) : "";
				}

				retCert.put(Information.X509PRINCIPAL_EMAIL_ADDRESS, email_address);
				retCert.put(Information.X509PRINCIPAL_UPN, upn);
				retCert.put(Information.X509PRINCIPAL_ORGANIZATION_NAME, certE.getSubject().getFirst(X509Principal.ORGANIZATION_NAME) != null ? certE.getSubject().getFirst(X509Principal.ORGANIZATION_NAME) : "");

				String sernum = "";
				sernum = certE.getSubject().getFirst(X509Principal.SERIAL_NUMBER) != null ? certE.getSubject().getFirst(X509Principal.SERIAL_NUMBER) : "";
				
				retCert.put(Information.X509PRINCIPAL_SERIAL_NUMBER, sernum);
				retCert.put(Information.CERTIFICATE_ISSUER, certE.getIssuer().getFirst(X509Principal.COMMON_NAME) != null ? certE.getIssuer().getFirst(X509Principal.COMMON_NAME) : "");
				retCert.put(Information.CERTIFICATE_VALIDADE_INICIO, certE.getNotBefore() != null ? sdf.format(certE.getNotBefore()) : "");
				retCert.put(Information.CERTIFICATE_VALIDADE_FIM, certE.getNotAfter() != null ? sdf.format(certE.getNotAfter()) : "");
			}

			//dados do eCPF ou eCNPJ
			if (issCert != null) {

				// eCPF_OU_eCNPJ tells callers which block of keys is present: the natural-person
				// keys here or the legal-entity keys in the next branch. Any other
				// ICPBrasilInformation subtype adds neither block.
				if (issCert instanceof PersonInformation) {
					
					PersonInformation p = (PersonInformation) issCert;
					retCert.put(Information.eCPF_OU_eCNPJ, Information.eCPF_INFO.getValue());
					retCert.put(Information.eCPF_INFO_CPF, p.getCPF() != null ? p.getCPF() : "");
					retCert.put(Information.eCPF_INFO_PIS_PASEP, p.getNIS() != null ? p.getNIS() : "");
					retCert.put(Information.eCPF_INFO_RG, p.getRG() != null ? p.getRG() : "");
					retCert.put(Information.eCPF_INFO_DT_NASCIMENTO, sdf.format(p.getDataNascimento()));
					retCert.put(Information.eCPF_INFO_RG_ORGAO_EMISSOR, p.getOrgaoEmissor() != null ? p.getOrgaoEmissor() : "");
					retCert.put(Information.eCPF_INFO_CEI, p.getCEI() != null ? p.getCEI() : "");
					retCert.put(Information.eCPF_INFO_TITULO_ELEITORAL_NUMERO, p.getInscricaoTituloEleitor() != null ? p.getInscricaoTituloEleitor() : "");
					// Concatenation with an empty string turns these values into text.
					retCert.put(Information.eCPF_INFO_TITULO_ELEITORAL_ZONA, p.getZonaEleitoral() + "");
					retCert.put(Information.eCPF_INFO_TITULO_ELEITORAL_SECAO, p.getSecaoEleitoral() + "");
					retCert.put(Information.eCPF_INFO_TITULO_ELEITORAL_MUNICIPIO_UF, p.getMunicipioUFEleitoral() != null ? p.getMunicipioUFEleitoral() : "");

				} else if (issCert instanceof LegalPersonInformation) {

					LegalPersonInformation lp = (LegalPersonInformation) issCert;

					retCert.put(Information.eCPF_OU_eCNPJ, Information.eCNPJ_INFO.getValue());
					retCert.put(Information.eCNPJ_INFO_CPF_RESPONSAVEL, lp.getCPFResponsavel() != null ? lp.getCPFResponsavel() : "");
					retCert.put(Information.eCNPJ_INFO_PIS_PASEP_RESPONSAVEL, lp.getNISResponsavel() != null ? lp.getNISResponsavel() : "");
					retCert.put(Information.eCNPJ_INFO_DT_NASCIMENTO_RESPONSAVEL, sdf.format(lp.getDataNascimentoResponsavel()));
					retCert.put(Information.eCNPJ_INFO_RG_RESPONSAVEL, lp.getRGResponsavel() != null ? lp.getRGResponsavel() : "");
					retCert.put(Information.eCNPJ_INFO_RG_ORGAO_EMISSOR_RESPONSAVEL, lp.getOrgaoEmissorRGResponsavel() != null ? lp.getOrgaoEmissorRGResponsavel() : "");
					retCert.put(Information.eCNPJ_INFO_NOME_RESPONSAVEL, lp.getNomeResponsavel() != null ? lp.getNomeResponsavel() : "");
					retCert.put(Information.eCNPJ_INFO_CNPJ, lp.getCNPJ() != null ? lp.getCNPJ() : "");
					retCert.put(Information.eCNPJ_INFO_CEI, lp.getCEI() != null ? lp.getCEI() : "");
							
				}
						
			}
			
			return retCert;
			
		} catch (Exception e) {
			// Any failure while parsing or reading fields, including a null cert, is reported as
			// SignerException code 24/1/1 with the cause attached.
			throw new SignerException(24, 1, 1, "Erro recuperando informações do certificado.", e);
		}
	}
	

	/**
	 * Obtêm uma lista contendo os certificados do usuário que possuam 
	 * chave privada associadas aos mesmos.
	 * 
	 * @param checkRevalidation boolean indicando se os certificados deverão ser ou não validados.
	 * @return CertificateList
	 * @throws SignerException 
	 */
	@Override
	public CertificateList getCertificatesWithPrivateKey(boolean checkRevalidation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		try {
			// Asks the subclass for its device and keeps it in contUsuario for later provider, key
			// and PKCS#7 calls; each call replaces the previous device.
			contUsuario = getCryptoDevice();
		} catch (CryptoDeviceException e) {
			throw new SignerException(25, 1, 1, "Error recovering user certificates.", e);
		} catch (GeneralSecurityException e) {
			// KeyStoreException, NoSuchAlgorithmException and CertificateException from
			// getCryptoDevice are GeneralSecurityException subtypes and land here, while
			// SignerException is not caught and passes through unchanged.
			throw new SignerException(25, 1, 2, "Error recovering user certificates.", e);
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this catch has to come before the
			// IOException one; the last digit of the code tells the four failure kinds apart.
			throw new SignerException(25, 1, 3, "Error recovering user certificates.", e);
		} catch (IOException e) {
			throw new SignerException(25, 1, 4, "Error recovering user certificates.", e);
		}
		
		try {
			if (contUsuario!=null) {
				// The list is built by montaArrayX509, which throws when the device holds no
				// certificates or when none passes validation.
				return new CertificateList(this, montaArrayX509(checkRevalidation));
			}
			else {
				// A null device becomes code 25/2/0 and is logged at both error and debug level
				// before it is thrown.
				SignerException e = new SignerException(25, 2, 0, "contUsuario is null");
				logger.error(e.getTxtDocument(), e);
				logger.debug(e.getTxtDocument(), e);
				throw e;
			}
			
		} catch (SignerException e) {
			// SignerException from montaArrayX509 or from the null-device branch is rethrown
			// as-is, so the generic catch below does not wrap it again.
			throw e;
			
		} catch (Exception e) {
			// Any other failure, such as a failed cast or a library error, becomes code 25/2/2.
			SignerException e1 = new SignerException(25, 2, 2, "Error while recovering user certificates from repository", e);
			logger.error(e1.getTxtDocument(), e1);
			logger.debug(e1.getTxtDocument(), e1);
			throw e1;
		}
	}
	
	
	@Override
	public Certificate getCertificateBySerialNumberWithPrivateKey(BigInteger serialnumber, boolean checkRevalidation) throws SignerException {
		
		// Reloads the device and the certificate list on every call; with checkRevalidation true,
		// certificates that fail validation can never match.
		CertificateList allcerts = getCertificatesWithPrivateKey(checkRevalidation);
		
		for (Certificate certificate : allcerts.getCertificates()) {
			// Only the serial number is compared, and the first matching certificate in list order
			// is returned.
			if (certificate.getCertificate().getSerialNumber().equals(serialnumber)) {
				return certificate;
			}
		}
		
		// No match yields a SignerException with code 0/0/0.
		throw new SignerException(0, 0, 0, "Não foi encontrado certificado com SerialNumber = " + serialnumber);
		
	}
	

	/*
	 * Obtêm a lista de certificados do usuário e, se checkRevalidation for verdadeiro,
	 * mantém apenas os certificados válidos
	 */
	@SuppressWarnings("restriction")
	protected List<X509CertificateImpl> montaArrayX509(boolean checkRevalidation) throws GeneralSecurityException, SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		CertificateAndKey[] getCerts = null;
		// The subclass supplies the certificate-and-key pairs on the device; a null array and an
		// empty array are both treated as an empty repository.
		getCerts = getCertificatesFromCryptoDevice();
		
		if ((getCerts != null) && (getCerts.length != 0)) {
			List<X509CertificateImpl> userAllCertificates = new LinkedList<X509CertificateImpl>();

			for (CertificateAndKey cert : getCerts) {
				// Primeiro certificado da cadeia
				final X509CertificateImpl userCert = (X509CertificateImpl) cert.getCertificateChain()[0];
				
				// Validation uses validateCertificate(cert, false), which means the signature
				// CertificateManager with a null checking date; certificates that fail are dropped
				// without any log entry.
				if (checkRevalidation) {
					// Validar o certificado
					if (this.validateCertificate(userCert, false).isOk()) {
						// Adicionar certificado
						userAllCertificates.add(userCert);
					}
				} else {
					userAllCertificates.add(userCert);
				}
			}
			
			if (userAllCertificates.isEmpty()) {
				// Reached when every certificate failed validation; an empty device throws the
				// same code from the else branch, but with a different message.
				throw new SignerException(26, 0, 0, "The certificates inside the repository are not valid or could not be validated!");
			}
			
			return userAllCertificates;
			
		} else {
			throw new SignerException(26, 0, 0,
					"There are no user certificates in this repository!");
		}
		
	}	
	
	
	/*
	 * Obtêm o CertificateAndKey de acordo com o Certificado passado 
	 */
	@Override
	public CertificateAndKey getCertAndKey(X509Certificate certificado) throws GeneralSecurityException, SignerException {
		
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}

		CertificateAndKey[] getCerts = null;
		// Every chain of every device entry is scanned, since the requested certificate may sit at
		// any position, not only at index 0.
		getCerts = getCertificatesFromCryptoDevice();

		if ((getCerts != null) && (getCerts.length != 0)) {

			CertificateAndKey caK = null;
			int index = 0;
			
			for (int i = 0; i < getCerts.length; i++) { // Para cada certificado no device
				index = 0;
				
				while (index < getCerts[i].getCertificateChain().length) {   

					// Matches on serial number alone via compareTo; the issuer is not compared.
					if (certificado.getSerialNumber().compareTo(getCerts[i].getCertificateChain()[index].getSerialNumber()) == 0) {    
						X509CertificateImpl[] userCert = new X509CertificateImpl[1];
						userCert[0] = (X509CertificateImpl) getCerts[i].getCertificateChain()[index];
						
						// Obter o CertificateManager e o path dos certificados
						CertificateManager certManager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager();
						// The returned chain is rebuilt from the matched certificate through the
						// reliable-certificates signature manager, rather than copied from the
						// device chain.
						CertificateStatus[] status = certManager.getCertificatePath().getCertificationPath(userCert);

						// Copies the certificate out of each CertificateStatus, keeping the order
						// of the certification path.
						X509CertificateImpl[] userCertChain = new X509CertificateImpl[status.length];
						for (int ii = 0; ii < status.length; ii++) {
							userCertChain[ii] = status[ii].getCertificate();
						}

						PrivateKey pke = null;
						// If the private key cannot be read, this is logged at debug level and pke
						// stays null; the pair is still built.
						try {
							pke = getCerts[i].getPrivateKey();
						} catch (Exception e) {
							logger.debug("PrivateKey is null");
						}
						
						// The pair combines the rebuilt chain, the device held in contUsuario, and
						// the entry's own provider.
						caK = new CertificateAndKey(userCertChain,						// cadeia de certificados
								contUsuario, 											// Dispositivo criptografico
								null,
								pke,													// Chave privada
								getCerts[i].getProvider());								// Provider
						// Stops scanning this chain only; the outer loop still visits the
						// remaining device entries.
						break;
						
					} else {
						index++;
					}
				}
			}

			// Null when no chain holds a certificate with the requested serial number.
			return caK;

		} else {
			throw new SignerException(31, 0, 0, "There is no user certificate into repository!");
		}
		
	}
	
	/*
	 * Obtêm a configuração PKCS7 do dispositivo, com as fábricas de
	 * cifra e de assinatura do provider do dispositivo
	 */
	@Override
	public PKCS7ProviderConfiguration getPKCS7ProviderConf(){
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		PKCS7ProviderConfiguration pkcs7ProvConf = new PKCS7ProviderConfiguration();
		// With a device loaded, its own configuration is taken and its cipher and signature
		// factories are set to the device's provider; otherwise a new default configuration is
		// returned.
		if ( contUsuario != null ) {
			pkcs7ProvConf = contUsuario.getPKCS7ProviderConf(); 
			pkcs7ProvConf.setSignEnvMsgEncCipherFactory(new SimpleCipherFactory(contUsuario.getProvider()));
			pkcs7ProvConf.setSignerInfoSignatureFactory(new SimpleSignatureFactory(contUsuario.getProvider()));
		}
		return pkcs7ProvConf;
	}


	/**
	 * Valida se um certificado pode ser utilizado para autenticação,
	 * usando o CertificateManager de autenticação.
	 * 
	 * @param certificate X509Certificate que se deseja fazer a validacao
	 * @return ResultCertificateValidation contendo o resultado da validacao
	 * @throws SignerException 
	 */
	@Override
	public ResultCertificateValidation validateAuthentication(X509Certificate certificate) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Unlike the other validate methods, this uses the authentication CertificateManager and
		// checks CRLs; both trailing arguments are passed as null.
		CertificateValidationService cvs = new CertificateValidationService(ReliableCertificatesRepositoryService.getInstance().getAuthenticationCertificateManager());
		return cvs.verifyCertificateWithCrls(certificate, null, null);
	}
	
	/*
	 * Valida o Certificado
	 */
	@Deprecated
	@Override
	public ResultCertificateValidation validateCertificate(X509Certificate certificate) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Uses the signature CertificateManager with a null checking date.
		CertificateValidationService cvs = new CertificateValidationService(ReliableCertificatesRepositoryService.getInstance().getSignatureCertificateManager());
		return cvs.verifyCertificate(certificate, null);
	}
	
	/*
	 * Valida o Certificado, informando a instancia do certificateManager
	 */
	@Override
	public ResultCertificateValidation validateCertificate(X509Certificate certificate, CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// The caller's manager is used directly, and a null manager is passed on unchecked.
		CertificateValidationService cvs = new CertificateValidationService(certificateManager);
		return cvs.verifyCertificate(certificate, null);
	}
	

	
	@Override
	public ResultCertificateValidation validateCertificate(X509Certificate certificate, boolean validarPelaRevalidacao) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Passes a null date to the three-argument overload.
		return validateCertificate(certificate, null, validarPelaRevalidacao);
	}
	
	
	/**
	 * Valida o certificado na data informada.
	 * O parâmetro validarPelaRevalidacao não é utilizado.
	 * 
	 * @param cert
	 *            - certificado a ser validado
	 * @param checkingTime
	 *            - data da validação
	 * @param validarPelaRevalidacao
	 *            - não utilizado
	 */
	public ResultCertificateValidation validateCertificate(
			X509Certificate cert, Date checkingTime, boolean validarPelaRevalidacao) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		CertificateValidationService cvs = new CertificateValidationService(ReliableCertificatesRepositoryService.getInstance().getSignatureCertificateManager());
		// Uses the signature CertificateManager, and checkingTime goes straight to
		// verifyCertificate.
		return cvs.verifyCertificate(cert, checkingTime);
	}

	
	/*
	 * Valida o Certificado, informando a data e/ou o path de CRL 
	 */
	@Override
	public ResultCertificateValidation validateCertificate(X509Certificate certificate, Date checkingTime, String[] paths) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		CertificateValidationService cvs = new CertificateValidationService(ReliableCertificatesRepositoryService.getInstance().getSignatureCertificateManager());
		// The paths are handed to verifyCertificate together with the date, using the signature
		// CertificateManager.
		return cvs.verifyCertificate(certificate, checkingTime, paths);
	}
	
	
	
	/**
	 * Calcula Message Digest a partir de byte[]
	 * 
	 * @param plaintext byte[] que se deseja calcular o message digest.
	 * @param hashAlgorithm String contendo o algoritmo de Digest que será utilizado
	 * @return byte[] com o valor calculado do Message Digest
	 * @throws SignerException 
	 */
	public byte[] calculateMessageDigest(byte[] plaintext, String hashAlgorithm) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		MessageDigest md = null;
	    try {
			// An unknown algorithm name becomes a SignerException that carries only the message,
			// without the original cause; for example, SHA-256 yields a 32-byte result.
			md = MessageDigest.getInstance(hashAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new SignerException(0, 0, 0, "NoSuchAlgorithm. " + e.getLocalizedMessage());
		}	    
	    md.update(plaintext);	     
	    byte[] btDigest = md.digest();	    
	    md.reset();
	    
		return btDigest;
	}
	
	/**
	 * Calcula Message Digest a partir de String
	 * 
	 * @param plaintext String que se deseja calcular o message digest.
	 * @param hashAlgorithm String contendo o algoritmo de Digest que será utilizado
	 * @return byte[] com o valor calculado do Message Digest
	 * @throws SignerException 
	 */
	public byte[] calculateMessageDigest(String plaintext, String hashAlgorithm) throws SignerException {
		// The text is turned into bytes with the platform default charset, then hashed by the
		// byte[] overload.
		return calculateMessageDigest(plaintext.getBytes(), hashAlgorithm);
	}

	/**
	 * Calcula Message Digest a partir de um arquivo
	 * 
	 * @param plainTextFile Arquivo que se deseja calcular o message digest.
	 * @param hashAlgorithm String contendo o algoritmo de Digest que será utilizado
	 * @return byte[] com o valor calculado do Message Digest
	 * @throws SignerException 
	 */
	public byte[] calculateMessageDigest(File plainTextFile, String hashAlgorithm) throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		byte[] btDigest = null;
		// A null file is rejected with a SignerException before the algorithm is looked up.
		if ( plainTextFile != null ) {
			MessageDigest md = null;
		    try {
				md = MessageDigest.getInstance(hashAlgorithm);
				
		    	try {
					FileInputStream in = new FileInputStream(plainTextFile);
					// The file is hashed in reads of up to 2048 bytes, so it never has to fit in
					// memory at once.
					int size = 2048;
					byte[] buffer = new byte[size];
					int len;

					while( (len = in.read(buffer)) != -1 ) {
						byte newBuffer[] = new byte[len];
						// A short read is copied into an array of exactly len bytes so stale
						// buffer bytes are not hashed; for example, a 5000-byte file read as 2048,
						// 2048 and 904 bytes hashes the last part from a 904-byte copy.
						if ( len < size ) {
							for(int i=0; i<len; i++) {
								newBuffer[i] = buffer[i];
							}
							md.update(newBuffer);
						}
						else {
							md.update(buffer);
						}
					}

					in.close();
					
				} catch (IOException e) {
		    		// Read failures are logged and rethrown with the cause attached, and no digest
		    		// is computed.
		    		logger.error(e.getMessage());
		    		throw new SignerException(0, 0, 0, "Error reading file. " + e.getLocalizedMessage(), e);
		    	}
			    
		    	btDigest = md.digest();
			    md.reset();
				
			} catch (NoSuchAlgorithmException e) {
				throw new SignerException(0, 0, 0, "NoSuchAlgorithm. " + e.getLocalizedMessage());
			}	    
		} 
		else {
			throw new SignerException(0, 0, 0, "File can't be null");
		}
		
		return btDigest;
	}


	/**
	 * Obtem o KeyStore referente ao repositorio
	 * 
	 */
	public KeyStore getKeyStore() throws SignerException {
		if (logger.isTraceEnabled()) {
			Method enclosingMethod = new Object() { }.getClass().getEnclosingMethod();
			Utilities.printLogMethod(logger, enclosingMethod);
		}
		
		// Returns whatever keyStore holds, which is null until something assigns it.
		return keyStore;
	}

}
