package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.j128.J128;
import br.com.esec.pkix.ocsp.BasicOCSPResponse;
import br.com.esec.pkix.ocsp.CertificateStatusResponse;
import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.certificate.CertificateVerifier;
import br.com.esec.sdk.certificate.exceptions.CertificateVerifierException;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a certificate against the trusted-certificate repository, either through a shared CRL
 * manager or through CRL files passed in for one call.
 */
final class CertificateValidationService {

	private static Logger logger = LoggerFactory.getLogger(CertificateValidationService.class);

	private CertificateManager certificateManager = null;

	/**
	 * Creates the service and registers the J128 provider if missing.
	 * 
	 * @param certificateManager
	 *            manager of the trusted certificates; when null, the signature
	 *            certificate manager of the reliable repository is used.
	 */
	public CertificateValidationService(CertificateManager certificateManager) {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger,
						new Object() {
						}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {}
		}
		// Registering only when absent keeps repeated construction from adding the provider twice;
		// loadCrls relies on "J128" being present.
		if (Security.getProvider("J128") == null) {
			Security.addProvider(new J128());
		}
		this.certificateManager = certificateManager;
	}

	/**
	 * Verifies if certificate is valid checking the repository of
	 * CertificateManager.
	 * 
	 * @param certificate
	 * @param date
	 * @return Valid Certificate or not, returning a simple message along with
	 *         the current certificate chain and Crl Info
	 * @throws SignerException
	 *             Default exception.
	 */
	protected final ResultCertificateValidation verifyCertificate(X509Certificate certificate,
			Date date) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return verifyCertificateWithCrls(certificate, date, null);
	}

	/**
	 * Verifies if certificate is valid checking the repository of
	 * CertificateManager.
	 * 
	 * @param certificate
	 * @param date
	 * @param listCrlPath
	 * @return Valid Certificate or not, returning a simple message along with
	 *         the current certificate chain and Crl Info
	 * @throws SignerException
	 *             Default exception.
	 */
	protected final ResultCertificateValidation verifyCertificate(X509Certificate certificate,
			Date date, String[] listCrlPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return verifyCertificateWithCrls(certificate, date, listCrlPath);
	}

	public final ResultCertificateValidation verifyCertificateWithCrls(X509Certificate certificate,
			Date date, String[] listCrlPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		CertificateStatus[] status = null;

		// The repository manager is resolved on the first call and then kept on the instance, so
		// later calls reuse it even if the repository changes.
		if (certificateManager == null) {
			certificateManager = RepositoryServiceFactory
					.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager();
		}

		ResultCertificateValidation resultadoValidacao = new ResultCertificateValidation();
		X509CRLImpl[] crls = null;
		try {
			// With a null path list no files are read and crls stays null, which selects the
			// CRL-manager branch below.
			if (listCrlPath != null) {
				crls = loadCrls(listCrlPath);
			}
		} catch (SignerException e) {
			// Any failure while loading the files is rethrown with a fixed message, and the
			// original cause is dropped.
			throw new SignerException(5, 0, 0, "Error opening Crls");
		}

		X509CertificateImpl[] certificates = { toX509CertificateImpl(certificate) };

		// A null date means validation happens at the current moment.
		if (date == null) {
			date = new Date();
		}

		CertificateVerifier certificateVerifier;

		// Se não possuir uma lista de CRLs específica para esta operação, criar
		// um CertificateVerifier com o gerenciador de CRLs.
		if (crls == null) {
			// Obtem CRLManager
			try {
				CRLManagerInterface crlManager = CrlManagerProvider.getInstance().getCrlManager();

				certificateVerifier = new CertificateVerifier(true,
						certificateManager, crlManager, // CRLManager instance
						true);
			} catch (CRLRepositoryException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(0, 0, 0,
						"Error trying to instantiante a CRLManager Repository", e);
			}
		} else {
			// With caller-supplied CRLs no CRL manager is passed, so revocation is decided by
			// isValidAgainstCrls below rather than by the verifier.
			certificateVerifier = new CertificateVerifier(true,
					certificateManager, null, // caso não tenha crlmanager
					false);
		}

		// Efetua a verificação.
		status = (certificateVerifier.verify(certificates, date)).getCertStatusList();

		// Se tiver Crl, interage sobre a lista de certificados inseridos no
		// array verificando
		if (crls != null) {
			List<CertificateInformation> certificateChain = new ArrayList<CertificateInformation>();
			boolean isValid = true;
			boolean chainOk = true;
			CertificateInformation certInfoObject = null;
			X509CertificateImpl actualCert = null;

			// Each entry is one element of the chain returned by the verifier, in the order the
			// verifier returns them.
			for (int i = 0; i < status.length; i++) {
				actualCert = status[i].getCertificate();
				// This runs on every pass and rebuilds the whole result each time, so its chain
				// and error fields are overwritten on each step.
				fillValidationResult(status, resultadoValidacao);
				certInfoObject = CertificateParser.parseCertificate(actualCert);
				certificateChain.add(certInfoObject);
				isValid = isValidAgainstCrls(actualCert, crls);
				certInfoObject.setRevoked(!isValid);

				// Status 1 marks a verifier failure; after it chainOk stays false, so a later
				// entry that passes cannot set the result back to true.
				if (status[i].getStatus() == 1) {
					chainOk = false;
					resultadoValidacao.setRetorno(false);
					certInfoObject.setValid(false);
				} else {
					if (isValid) {
						if (chainOk) {
							resultadoValidacao.setRetorno(true);
						}
						logger.debug("Certificate is Ok.");
					} else {
						logger.debug(
								"Certificate isn't Ok or it couldn't be validated with given CRLs.");
						resultadoValidacao.setRetorno(false);
						resultadoValidacao.setErrorCode(
								new String[] { "50" });
						resultadoValidacao.setErrorDescription(new String[] {
								"Certificate isn't Ok or it couldn't be validated with given CRLs." });
						// The loop stops at the first entry not confirmed by the given CRLs, so
						// certificateChain holds only the entries up to and including that one.
						break;
					}
				}
			}

			// Each element gets the sublist from itself to the end. For example, with 3 entries
			// element 0 sees all 3, element 2 sees only itself and is marked root.
			for (int i = 0; i < certificateChain.size(); i++) {
				CertificateInformation certInfo = certificateChain.get(i);
				certInfo.setCertificateChain(certificateChain.subList(i, certificateChain.size()));

				if (i == certificateChain.size() - 1) {
					certInfo.setRoot(true);
				}
			}

			// Atualizando Certificate da ResultCertificateValidation
			resultadoValidacao.setCertificateInformation(certificateChain.get(0));
		} else {
			fillValidationResult(status, resultadoValidacao);
		}

		return resultadoValidacao;
	}

	/**
	 * Verify if Certificate wasn't revoked in the CRLs given, comparing the revoked
	 * list and the certificate serial numbers.
	 * 
	 * @param cert
	 *            X509CertificateImpl
	 * @param crls
	 *            X509CRLImpl[]
	 * 
	 * @return boolean If false Certificate don't granted or it is revoked,
	 *         Otherwise, It is possible that the certificate was granted and
	 *         don't contains in the CRL listed
	 */
	private static boolean isValidAgainstCrls(X509CertificateImpl cert, X509CRLImpl[] crls) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// A certificate counts as valid only if a CRL with a matching issuer exists and none of
		// them lists it. If no CRL matches the issuer, the method returns false.
		boolean retorno = false;
		SignerException se = null;
		X509CRLImpl crl = null;

		for (int i = 0; i < crls.length; i++) {
			crl = crls[i];
			if (crl.getIssuerDN().equals(cert.getIssuerDN())) {
				try {
					// A revocation found in any CRL from the same issuer makes the result false,
					// even if another CRL from that issuer already set it true.
					if (!crl.isRevoked(cert)) {
						retorno = true;
					} else {
						se = new SignerException(9, 0, 0, "Revoked Certificate.");
						logger.info(se.getTxtDocument());
						return false;
					}
				} catch (Exception e) {
					se = new SignerException(9, 1, 1, "General error while validating CRL.", e);
					logger.error(se.getTxtDocument(), se);
					logger.debug(se.getTxtDocument(), se);
				}
			}
		}
		return (retorno);
	}

	/**
	 * Shows on debug the retorno do certificado e informações sobre as CRLs.
	 * 
	 * @param certStatus
	 *            CertificateStatus[]
	 * @throws SignerException
	 */
	private static void fillValidationResult(CertificateStatus[] certStatus,
			ResultCertificateValidation resultadoValidacao) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		SimpleDateFormat format = new SimpleDateFormat(GeneralConfiguration.getInstance().getDateFormat());
		CertificateInformation certInfoObject = null;
		X509CertificateImpl actualCert = null;
		CertificateVerifierException certVEx[] = null;
		BasicOCSPResponse basicResponse = null;
		List<CertificateInformation> certificateChain = new ArrayList<CertificateInformation>();
		String errorCodeList[] = null;
		String errorDescriptionList[] = null;
		boolean failed = false;
		// failed records any verifier failure in the chain, so a later OCSP "good" answer does not
		// mark the result valid.
		for (int i = 0; i < certStatus.length; i++) {
			actualCert = certStatus[i].getCertificate();
			if (certStatus[i].getStatus() == 1) {
				failed = true;
			}

			certInfoObject = CertificateParser.parseCertificate(actualCert);
			certificateChain.add(certInfoObject);
			// Shows the commonName
			String commonName = actualCert.getSubject().getFirst(X509Principal.COMMON_NAME);
			if (commonName == null) {
				commonName = actualCert.getSubject().getName();
			}

			logger.debug("Cert[" + i + "] = " + commonName);
			// Is the root
			logger.debug("    Certificado Raiz: " + certStatus[i].isSelfSigned());
			// Error codes are taken only from the first failing entry; once the result is not ok,
			// later failures are logged as OK and their errors are not recorded.
			if (resultadoValidacao.isOk() && certStatus[i].getStatus() == 1) {
				// Certificate not valid
				logger.debug("    Status: ERRO");

				certInfoObject.setValid(false);

				// Adding error to the errorCodeList and errorDescrioList.
				resultadoValidacao.setRetorno(false);
				certVEx = certStatus[i].getExceptionList();
				errorCodeList = new String[certVEx.length];
				errorDescriptionList = new String[certVEx.length];
				resultadoValidacao.setErrorCode(errorCodeList);
				resultadoValidacao.setErrorDescription(errorDescriptionList);
				for (int j = 0; j < certVEx.length; j++) {
					// Shows the Error Codes.
					logger.debug("        Erro[" + j + "] - Codigo: " + certVEx[j].getCode()
							+ " - Descricao: " + certVEx[j].getMessage());
					errorCodeList[j] = certVEx[j].getCode() + "";
					errorDescriptionList[j] = certVEx[j].getMessage() + "";

					// Verifier code 8 is the case that marks the certificate's chain of trust as
					// broken.
					if (errorCodeList[j].equals("8")) {
						certInfoObject.setChainOfTrustOk(false);
					}
				}
			} else {
				// Certificate OK, or the result was already marked as failed.
				logger.debug("    Status: OK");
			}

			// Shows OCSP information, if avaliable
			if (certStatus[i].hasOCSPInfo()) {
				// ocspInfo
				logger.debug("    Tipo de Validacao de Revogacao: OCSP");
				// Only the first response in the OCSP reply is read; the reply is assumed to carry
				// at least one.
				basicResponse = (BasicOCSPResponse) certStatus[i].getOcspInfo().getResponse();
				logger.debug("         [OCSP Info");
				CertificateStatusResponse certResp = (CertificateStatusResponse) basicResponse
						.getResponses().get(0);
				logger.debug(
						"            Data de Emissao: " + format.format(certResp.getThisUpdate()));
				if (certResp.getCertStatus() == 0) {
					logger.debug("            Situacao de Revogacao: Ativo");
					if (!failed) {
						resultadoValidacao.setRetorno(true);
					}
					resultadoValidacao.setStatusOCSP("Ativo");
				} else if (certResp.getCertStatus() == 1) {
					logger.debug("            Situacao de Revogacao: Revogado - Data de Revogacao: "
							+ format.format(certResp.getRevokeInfo().getRevocationTime()));
					failed = true;
					resultadoValidacao.setRetorno(false);
					resultadoValidacao.setStatusOCSP("Revoked");
					resultadoValidacao
							.setDateStatusOCSP(certResp.getRevokeInfo().getRevocationTime());
				} else if (certResp.getCertStatus() == 2) {
					logger.debug("            Situacao de Revogacao: Desconhecido");
					failed = true;
					resultadoValidacao.setRetorno(false);
					resultadoValidacao.setStatusOCSP("Unknow");
					// The unknown status reads a revocation time only when the response carries
					// revoke info.
					if (certResp.getRevokeInfo() != null) {
						resultadoValidacao
								.setDateStatusOCSP(certResp.getRevokeInfo().getRevocationTime());
					}
				}
				logger.debug("         ]");
			}
			// Shows CRL Information, if available.
			else if (certStatus[i].hasCRLInfo()) {
				X509CRLImpl[] crlArray = certStatus[i].getCrlInfo();
				logger.debug("    Tipo de Validacao de Revogacao: LCR");
				for (int j = 0; j < crlArray.length; j++) {
					logger.debug("    [CRL Info");
					logger.debug("       Nome da AC: "
							+ ((X509Principal) crlArray[j].getIssuerDN()).getFirst(X509Principal.COMMON_NAME));
					logger.debug("       Data de Emissao: " + crlArray[j].getThisUpdate());
					logger.debug("       Data de Vencimento: " + crlArray[j].getNextUpdate());
					logger.debug("       CRL Number: " + crlArray[j].getCRLNumber());
					logger.debug("    ]");
				}
			}
		}

		// Updating the CertificateInformation chain.
		CertificateInformation cert = certificateChain.get(0);
		// Unlike the CRL-file path, the first element's chain here excludes itself and starts at
		// index 1. An empty status array would throw at get(0).
		certificateChain.get(certificateChain.size() - 1).setRoot(true);
		cert.setCertificateChain(certificateChain.subList(1, certificateChain.size()));

		// Atualizando Certificate da ResultCertificateValidation
		resultadoValidacao.setCertificateInformation(cert);
	}

	/**
	 * Method that loads the CRLs files and returns a CRL array.
	 * 
	 * @param String[]
	 *            listCrlPath that contains the full path of the CRLs to be
	 *            validated
	 * @return X509CRLImpl[] array with the CRLs Loaded
	 * @throws SignerException
	 *             Default exception.
	 */
	private static X509CRLImpl[] loadCrls(String[] listCrlPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		FileInputStream fis = null;
		// Paths map one-to-one by index to the returned array. Any missing or unreadable file
		// aborts the whole load.
		X509CRLImpl[] crls = new X509CRLImpl[listCrlPath.length];
		File crlFile = null;
		for (int i = 0; i < crls.length; i++) {
			crlFile = new File(listCrlPath[i]);
			if (!crlFile.exists()) {
				throw new SignerException(5, 0, 0,
						"Error - LCR file: " + listCrlPath[i] + " does not exists!");
			}
			try {
				fis = new FileInputStream(crlFile);
				crls[i] = (X509CRLImpl) CertificateFactory.getInstance("X509", "J128")
						.generateCRL(fis);
				// The stream is closed only on success, so a parse failure leaves it open.
				fis.close();
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(5, 0, 0, "FileNotFoundException: ", e);
			} catch (CertificateException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(5, 0, 0, "CertificateException: ", e);
			} catch (NoSuchProviderException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(5, 0, 0, "NoSuchProviderException: ", e);
			} catch (CRLException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(5, 0, 0, "CRLException: ", e);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new SignerException(5, 0, 0, "Error reading File: " + listCrlPath[i]);
			}
		}
		return crls;
	}

	private static X509CertificateImpl toX509CertificateImpl(X509Certificate certificate)
			throws SignerException {
		X509CertificateImpl result = null;
		// Implementations from this library are used as they are; any other certificate is
		// re-parsed from its DER encoding.
		if (certificate instanceof X509CertificateImpl) {
			result = (X509CertificateImpl) certificate;
		} else {
			try {
				result = new X509CertificateImpl(certificate.getEncoded());
			} catch (CertificateEncodingException e) {
				logger.error(e.getMessage());
				throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
			} catch (X509Exception e) {
				logger.error(e.getMessage());
				throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
			}
		}
		return result;
	}

}
