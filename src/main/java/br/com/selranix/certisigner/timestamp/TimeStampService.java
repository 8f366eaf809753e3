/*
 * Requests RFC 3161 time stamps from a configured TSA over HTTP or HTTPS, and checks stamp tokens
 * supplied in CMS/PKCS#7 form. requestTimeStampOfContent and requestTimeStampOfStream hash data
 * with the configured digest algorithm and pass the digest to requestTimeStamp. requestTimeStamp
 * builds the request, posts it through sendTsaRequest, checks the response and converts the token
 * with toTimeStampInformation; sendTsaRequest may use a proxy and a client certificate, with
 * createSslContext building the TLS context. validateTimeStamp works the other way, recording most
 * failures as errors on the returned TimeStampInformation instead of throwing. The static
 * initializer must register the license before any instance can be built.
 */
package br.com.selranix.certisigner.timestamp;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.TimeStampInformation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.exceptions.TimeStampTokenException;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.signature.ErrorMessage;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.misc.Base64;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructor arguments and configuration fill the fields, and every request method reads them.
 * The class is package-private, so only code in this package can create or call it.
 */
class TimeStampService {
	private static final Logger LOG = LoggerFactory
			.getLogger(TimeStampService.class);
	private String tsaUrl;
	private String certificatePath;
	private String certificatePassword;
	private RepositorySignerInterface signerRepository;
	/**
	 * Read once per instance from the general configuration. It is used both to hash content
	 * locally and to pick the OID sent to the TSA, so both sides agree on the algorithm.
	 */
	private String digestAlgorithm = GeneralConfiguration.getInstance()
			.getTsaDigestAlgorithm();
	/**
	 * These defaults never survive construction, because the constructor always assigns both flags
	 * from its arguments.
	 */
	private boolean certReq = true;
	private boolean useNonce = true;

	/**
	 * Assigned at the end of the static block, after licensing succeeds, and used by all instance
	 * code. LOG is initialized earlier in textual order, so the block can log with it.
	 */
	private static Logger logger;

	// Setting up licence
	static {
		// Runs once when the class is loaded. If the license cannot be added, the RuntimeException
		// aborts class initialization, and every later use of the class fails in the JVM.
		if (!RepositoryServiceFactory.isLicenseOK()) {
			try {
				RepositoryServiceFactory.addLicense();
			} catch (SignerException e) {
				LOG.error("Error setting license", e);
				throw new RuntimeException(e);
			}
		}

		logger = LoggerFactory.getLogger(TimeStampService.class);
	}

	TimeStampService(String tsaUrl, String certificatePath,
			String certificatePassword, boolean certReq, boolean useNonce)
			throws SignerException {
		// log the constructor call and parameters
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous class exists only so its enclosing constructor can be looked up
				// for trace logging. Any failure there is swallowed, so tracing can never stop
				// construction.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}

		// Registers the Bouncy Castle provider, which later TSP and CMS work depends on.
		RepositoryServiceFactory.addBouncyCastleProvider();

		this.tsaUrl = tsaUrl;
		// Client-certificate settings are kept only for a non-empty path that exists on disk. For
		// a null or "" path both fields stay null, the password is dropped, and sendTsaRequest
		// then skips client authentication.
		if (certificatePath != null && !certificatePath.isEmpty()) {
			if (!new File(certificatePath).exists()) {
				throw new SignerException(
						"Arquivo configurado para o Certificado não existe: \""
								+ certificatePath + "\"");
			}

			this.certificatePath = certificatePath;
			this.certificatePassword = certificatePassword;
		}

		this.certReq = certReq;
		this.useNonce = useNonce;

		// A failed repository lookup is ignored and leaves signerRepository null. Only
		// validateTimeStamp reads this field, when it validates the signer certificate.
		try {
			this.signerRepository = RepositoryServiceFactory
					.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
		} catch (SignerException eIgnore) {
		}
	}

	/**
	 * Create a Time Stamp Request.
	 * 
	 * @param messageDigest
	 *            digest of the message to be stamped
	 * @return TimeStampInformation
	 * @throws TimeStampTokenException
	 */
	final TimeStampInformation requestTimeStamp(byte[] messageDigest)
			throws TimeStampTokenException {
		// log the method call and parameters
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass()
							.getEnclosingMethod());
		}

		try {
			// Setup the time stamp request
			TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();
			// Asks the TSA to embed its certificate in the token. toTimeStampInformation can only
			// fill the certificate from certificates carried inside the token.
			tsRequestGenerator.setCertReq(certReq);

			// A null nonce makes a request without one. When a nonce is present, the validate call
			// below requires the response to echo the same value.
			BigInteger nonce = null;
			if (this.useNonce) {
				nonce = BigInteger.valueOf(System.currentTimeMillis());
			}

			// The lookup is retried without hyphens, so a configured "SHA-256" that has no match
			// is tried again as "SHA256". Only the OID changes; digestAlgorithm keeps its value
			// for local hashing.
			ASN1ObjectIdentifier oidOfDigestAlgorithm = DigestOids.oidOf(this.digestAlgorithm);
			// Se o nome do algoritmo tiver "-" e não for encontrado, tenta sem o "-"
			if ((oidOfDigestAlgorithm == null)
					&& (this.digestAlgorithm.lastIndexOf("-") != -1)) {
				logger.info("TSA Algorithm changed from \""
						+ this.digestAlgorithm + "\" to \""
						+ this.digestAlgorithm.replace("-", "") + "\"");
				oidOfDigestAlgorithm = DigestOids.oidOf(this.digestAlgorithm
						.replace("-", ""));
			}
			if (oidOfDigestAlgorithm == null) {
				throw new TimeStampTokenException("Algorithm not found: "
						+ this.digestAlgorithm);
			}
	
			// Create the Time Stamp request
			TimeStampRequest timeStampRequest = tsRequestGenerator.generate(
					oidOfDigestAlgorithm, messageDigest, nonce);

			// Send Time Stamp HTTP Request
			byte[] tsaResponse = sendTsaRequest(timeStampRequest.getEncoded());

			// Read Response
			TimeStampResponse timeStampResponse = new TimeStampResponse(
					tsaResponse);

			// Validar resposta
			timeStampResponse.validate(timeStampRequest);

			// Bouncy Castle's validate has already compared the response with the request and
			// throws TSPException on a mismatch. Any set failure bit still rejects the response
			// here, and a missing failInfo counts as 0.
			PKIFailureInfo failure = timeStampResponse.getFailInfo();
			int value = (failure == null) ? 0 : failure.intValue();

			if (value != 0) {
				throw new TimeStampTokenException("Invalid TSA '" + tsaUrl
						+ "' response, code " + value);
			}

			// Get Time Stamp Token
			TimeStampToken tsToken = timeStampResponse.getTimeStampToken();
			// A response can carry no token, for example when the TSA rejects the request without
			// failure bits.
			if (tsToken == null) {
				throw new TimeStampTokenException("TSA '" + tsaUrl
						+ "' failed to return time stamp token");
			}

			// Converts the token into the structure callers receive, including the encoded token
			// bytes.
			return toTimeStampInformation(tsToken);
		} catch (IOException e) {
			// Network and proxy failures land here. The message hints at proxy settings because
			// sendTsaRequest reads them from the general configuration.
			throw new TimeStampTokenException(
					"An I/O error ocurred while getting timestamp from server. Please verify if you need proxy and if it's properly configured. Type: ("
							+ e.getClass() + "). Message: (" + e.getMessage()
							+ ")", e);
		} catch (TSPException e) {
			// TSPException comes from parsing the response or from validate(). Only its message is
			// kept here, not the cause.
			throw new TimeStampTokenException(
					"Time Stamp Response is malformed: (" + e.getMessage()
							+ ")");
		} catch (Exception e) {
			// Other failures from the try block end up here and are rewrapped with only their
			// message. This includes the TimeStampTokenException thrown above when that type is
			// neither an IOException nor a TSPException, and the IllegalStateException from
			// createSslContext.
			throw new TimeStampTokenException(
					"Get Time Stamp Response error: (" + e.getMessage() + ")");
		}
	}

	/**
	 * Request Time Stamp on an array of bytes (byte[]).
	 * 
	 * @param message
	 *            message to be stamped
	 * @return TimeStampInformation
	 * @throws NoSuchAlgorithmException
	 * @throws SignerException
	 * @throws IOException
	 */
	final TimeStampInformation requestTimeStampOfContent(byte[] message)
			throws TimeStampTokenException, NoSuchAlgorithmException,
			SignerException, IOException {
		// log the method call and parameters
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass()
							.getEnclosingMethod());
		}

		ByteArrayInputStream dataInputStream = new ByteArrayInputStream(message);

		// Hashes the whole buffer with the configured algorithm. The buffer stream needs no
		// external resource, so closing it after hashing is enough.
		byte[] messageDigest = Utilities.calculateMessageDigest(dataInputStream,
				this.digestAlgorithm);
		dataInputStream.close();

		return requestTimeStamp(messageDigest);
	}

	/**
	 * Request Time Stamp on a InputStream.
	 * 
	 * @param in
	 *            InputStream
	 * @return TimeStampInformation
	 * @throws NoSuchAlgorithmException
	 * @throws SignerException
	 * @throws IOException
	 */
	final TimeStampInformation requestTimeStampOfStream(InputStream in)
			throws TimeStampTokenException, NoSuchAlgorithmException,
			SignerException, IOException {
		// log the method call and parameters
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass()
							.getEnclosingMethod());
		}

		// The stream is read here to compute the digest but is not closed; the caller keeps
		// ownership of it.
		byte[] messageDigest = Utilities.calculateMessageDigest(in,
				this.digestAlgorithm);
		return requestTimeStamp(messageDigest);
	}

	/**
	 * Validate Time Stamp on a byte[]
	 * 
	 * @param message
	 *            original content, optional
	 * @param contentPKCS7
	 *            time stamp in PKCS#7 format
	 * @return TimeStampInformation
	 */
	final TimeStampInformation validateTimeStamp(byte[] message,
			byte[] contentPKCS7) throws TimeStampTokenException {
		// Returns a result in every path but one, recording problems with addError. A structural
		// failure returns at once. An invalid signature or an invalid certificate only adds errors
		// and lets the checks continue. A digest computation failure on the original content is
		// the one case that throws.
		TimeStampInformation timeStampManagerInformation = new TimeStampInformation(
				contentPKCS7);

		logger.debug("Convertendo array de bytes em estrutura PKCS#7");
		CMSSignedData cmsSignedData = null;
		try {
			// Bytes that do not parse as CMS are reported as a document integrity error, with no
			// further checks.
			cmsSignedData = new CMSSignedData(contentPKCS7);
		} catch (CMSException e1) {
			timeStampManagerInformation
					.addError(new ErrorMessage(
							BundleHelper
									.getInstance()
									.getId("mId.certisigner.validation.document.integrity.not.ok"),
							BundleHelper
									.getInstance()
									.getText("msg.certisigner.validation.document.integrity.not.ok")));
			return timeStampManagerInformation;
		}

		logger.debug("Obtendo serialNumber e issuer");
		Collection<SignerInformation> coll = cmsSignedData.getSignerInfos()
				.getSigners();
		// Only the first signer is examined. Its SID issuer and serial number are then used to
		// find the signing certificate among those embedded in the structure.
		SignerInformation signerInformation = coll.iterator().next();
		BigInteger serialNumberFound = signerInformation.getSID()
				.getSerialNumber();
		X500Name x500name = signerInformation.getSID().getIssuer();

		logger.debug("Buscando certificado com serialNumber/issuer obtido");
		// Match certificates
		Collection<X509CertificateHolder> certs = cmsSignedData
				.getCertificates().getMatches(
						new AttributeCertificateHolder(x500name,
								serialNumberFound));
		// If no embedded certificate matches the signer, the else branch reports "certificate not
		// found" and nothing is verified.
		if ((certs != null) && !certs.isEmpty()) {
			logger.debug("Parseando certificado encontrado");
			// Get the cert holder
			X509CertificateHolder cert1 = null;
			X509CertificateImpl cert = null;
			try {
				// The first match is kept in two forms. The holder is used for signature
				// verification, and the library's X509CertificateImpl is used for parsing and
				// repository validation.
				cert1 = certs.iterator().next();
				cert = new X509CertificateImpl(cert1.getEncoded());
				timeStampManagerInformation
						.setCertificate(CertificateParser.parseCertificate(cert));
			} catch (Exception exception) {
				logger.error(
						"Não foi possível extrair o certificado: "
								+ exception.getLocalizedMessage(), exception);
				timeStampManagerInformation.addError(new ErrorMessage(
						Constants.UNKNOWN_ID,
						"Não foi possível extrair o certificado: "
								+ exception.getLocalizedMessage()));
				return timeStampManagerInformation;
			}

			logger.debug("Validando a assinatura com o certificado");
			try {
				// add bouncy castle provider
				RepositoryServiceFactory.addBouncyCastleProvider();

				// A signature that fails verification only adds an error and checking goes on. An
				// exception thrown while verifying ends the validation.
				if (signerInformation
						.verify(new JcaSimpleSignerInfoVerifierBuilder()
								.setProvider("BC").build(cert1)) == false) {
					timeStampManagerInformation.addError(new ErrorMessage(
							Constants.UNKNOWN_ID,
							"A informação de assinatura não está válida"));
				}
			} catch (Exception exception) {
				logger.error(
						"Erro a validar assinatura: "
								+ exception.getLocalizedMessage(), exception);
				timeStampManagerInformation.addError(new ErrorMessage(
						Constants.UNKNOWN_ID,
						"Erro a validar assinatura: "
								+ exception.getLocalizedMessage()));
				return timeStampManagerInformation;
			}

			logger.debug("Validando o certificado");

			// Validating certificate
			ResultCertificateValidation resultCertificateValidation;
			try {
				// Validation runs against the TSA certificate manager of the reliable-certificates
				// repository. The error codes and descriptions are parallel arrays copied by
				// index. With two codes, three errors are added, counting the generic not-valid
				// message after the loop.
				resultCertificateValidation = this.signerRepository
						.validateCertificate(
								cert,
								RepositoryServiceFactory
										.getReliableCertificatesRepositoryInstance()
										.getTimeStampAuthorityCertificateManager());

				if (resultCertificateValidation.isOk() == false) {
					// Build response
					for (int i = 0; i < resultCertificateValidation
							.getErrorCode().length; i++) {
						timeStampManagerInformation.addError(new ErrorMessage(
								Integer.valueOf(resultCertificateValidation
										.getErrorCode()[i]),
								resultCertificateValidation
										.getErrorDescription()[i]));
					}
					timeStampManagerInformation
							.addError(new ErrorMessage(
									BundleHelper
											.getInstance()
											.getId("mId.certisigner.validation.signer.certificate.not.valid"),
									BundleHelper
											.getInstance()
											.getText("msg.certisigner.validation.signer.certificate.not.valid")));
				}
			} catch (SignerException e1) {
				logger.error(
						"Erro a validar certificado: "
								+ e1.getLocalizedMessage(), e1);
				timeStampManagerInformation.addError(new ErrorMessage(
						Constants.UNKNOWN_ID,
						"Erro a validar certificado: "
								+ e1.getLocalizedMessage()));
				return timeStampManagerInformation;
			}

			logger.debug("Obtendo o carimbo de tempo da estrutura PKCS#7");
			try {
				// Read Token
				TimeStampToken tsToken = new TimeStampToken(cmsSignedData);
				TimeStampTokenInfo tsTokenInfo = tsToken.getTimeStampInfo();

				// The name from DigestOids.nameOf is later passed back to calculateMessageDigest.
				// The content check therefore uses the token's own algorithm rather than the
				// configured one.
				timeStampManagerInformation.setHashAlgorithm(DigestOids.nameOf(tsTokenInfo.getHashAlgorithm().getAlgorithm()));
				timeStampManagerInformation.setMessageImprintDigest(tsTokenInfo
						.getMessageImprintDigest());
				timeStampManagerInformation.setGeneratedTimeStamp(tsTokenInfo
						.getGenTime());
			} catch (TSPException e) {
				logger.error(
						"Não foi possível obter o carimbo de tempo: "
								+ e.getLocalizedMessage(), e);
				timeStampManagerInformation.addError(new ErrorMessage(
						Constants.UNKNOWN_ID,
						"Não foi possível obter o carimbo de tempo: "
								+ e.getLocalizedMessage()));
				return timeStampManagerInformation;
			} catch (IOException e) {
				logger.error(
						"Não foi possível obter o carimbo de tempo: "
								+ e.getLocalizedMessage(), e);
				timeStampManagerInformation.addError(new ErrorMessage(
						Constants.UNKNOWN_ID,
						"Não foi possível obter o carimbo de tempo: "
								+ e.getLocalizedMessage()));
				return timeStampManagerInformation;
			}

			logger.debug("Verificando o digest contra o conteúdo original");
			// Calculating the digest of original message
			if (message != null && message.length != 0) {
				ByteArrayInputStream dataInputStream = new ByteArrayInputStream(
						message);
				byte[] messageDigest;
				try {
					messageDigest = Utilities.calculateMessageDigest(
							dataInputStream,
							timeStampManagerInformation.getHashAlgorithm());
				} catch (SignerException e) {
					throw new TimeStampTokenException(
							"Erro calculando Message Digest do conteúdo", e);
				}

				// Byte-for-byte comparison of the recomputed digest with the token's message
				// imprint. A mismatch means the stamp covers different content.
				if (Arrays.equals(messageDigest,
						timeStampManagerInformation.getMessageImprintDigest()) == false) {
					timeStampManagerInformation.addError(new ErrorMessage(
							Constants.UNKNOWN_ID,
							"O carimbo do tempo não é do conteúdo original passado"));
					return timeStampManagerInformation;
				}
			}
			// Reached also after non-fatal errors such as a bad signature or an invalid
			// certificate, so callers must inspect the recorded errors, not just the return.
			return timeStampManagerInformation;
		} else {
			timeStampManagerInformation.addError(new ErrorMessage(
					BundleHelper.getInstance().getId(
							"mId.certisigner.validation.signer.certificate.not.found"),
					BundleHelper
							.getInstance().getText(
									"msg.certisigner.validation.signer.certificate.not.found")));
			return timeStampManagerInformation;
		}
	}

	/**
	 * Converts a TimeStampToken object into TimeStampInformation object.
	 * 
	 * @param tsToken
	 *            the TimeStampToken object to be converted
	 * @return the converted TimeStampInformation object
	 * @throws IOException
	 *             occasional I/O errors that occur
	 * @throws TimeStampTokenException
	 *             failure while converting the time stamp information
	 */
	static TimeStampInformation toTimeStampInformation(TimeStampToken tsToken)
			throws IOException, TimeStampTokenException {
		try {
			// Get TimeStampInfo
			Date genTime = tsToken.getTimeStampInfo().getGenTime();
			// Get Certificate
			byte[] encoded = tsToken.getEncoded();
			CertificateInformation certificate = null;
			// The TSA's certificate is the one matching the token's signer id (the chain may come
			// with it).
			Collection<X509CertificateHolder> certs = tsToken.getCertificates()
					.getMatches(tsToken.getSID());
			// The match set is empty when the TSA sent no certificate, for example when certReq
			// was false. The certificate is then left null.
			if (!certs.isEmpty()) {
				X509CertificateHolder first = certs.iterator().next();
				X509CertificateImpl cert = new X509CertificateImpl(
						first.getEncoded());
				certificate = CertificateParser.parseCertificate(cert);
			}

			// Holds the generation time, the parsed TSA certificate (or null), the DER-encoded
			// token and the token itself. The hash algorithm name and the imprint are added
			// afterwards.
			TimeStampInformation info = new TimeStampInformation(genTime, certificate, encoded,
					tsToken);
			info.setHashAlgorithm(DigestOids.nameOf(tsToken.getTimeStampInfo().getHashAlgorithm().getAlgorithm()));
			info.setMessageImprintDigest(tsToken.getTimeStampInfo().getMessageImprintDigest());
			return info;
		} catch (X509Exception e) {
			throw new TimeStampTokenException(
					"Could not be possible to extract certificate: ("
							+ e.getMessage() + ")", e);
		} catch (SignerException e) {
			throw new TimeStampTokenException(
					"Could not be possible to extract certificate: ("
							+ e.getMessage() + ")", e);
		}
	}

	/**
	 * Sends Time Stamp Request to the server.
	 * 
	 * @param requestBytes
	 *            request in byte[]
	 * @return Response in byte[]
	 * @throws IOException
	 * @throws TimeStampTokenException
	 * @throws SignerException
	 */
	private byte[] sendTsaRequest(byte[] requestBytes) throws IOException,
			TimeStampTokenException, SignerException {
		// log the method call and parameters
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass()
							.getEnclosingMethod());
		}

		URL url = new URL(this.tsaUrl);
		HttpURLConnection httpConnection;

		String tsaProxyHost = GeneralConfiguration.getInstance().getProxyHost();
		int tsaProxyPort = GeneralConfiguration.getInstance().getProxyPort();

		String tsaProxyUser = GeneralConfiguration.getInstance()
				.getProxyUser();
		String tsaProxyPassword = GeneralConfiguration.getInstance()
				.getProxyPassword();

		String protocol;
		// The proxy is set through JVM-wide system properties keyed by the URL protocol, for
		// example "https.proxyHost". They stay set after this call and affect later connections
		// using that protocol.
		if ((tsaProxyHost != null) && (tsaProxyHost.length() > 0)) {
			protocol = url.getProtocol().toLowerCase();
			System.setProperty(protocol + ".proxyHost", tsaProxyHost);
			System.setProperty(protocol + ".proxyPort",
					String.valueOf(tsaProxyPort));
		}

		// Open Connection
		if (url.getProtocol().equals("https")) {
			// HTTPS connections are kept as HttpsURLConnection, which the client-authentication
			// cast below relies on.
			httpConnection = (HttpsURLConnection) url.openConnection();
		} else {
			httpConnection = (HttpURLConnection) url.openConnection();
		}

		// config connection request
		httpConnection.setRequestMethod("POST");

		// Setup proxy authentication
		if ((tsaProxyUser != null) && (tsaProxyUser.length() > 0)) {
			// Builds HTTP Basic proxy credentials as user:password before Base64 encoding; user
			// "u" and password "p" give "u:p".
			String pass = tsaProxyUser + ":" + tsaProxyPassword;
			httpConnection.setRequestProperty("Proxy-Authorization", "Basic "
					+ new String(Base64.base64Encode(pass.getBytes())));
		}

		// Set Headers
		httpConnection.setRequestProperty("Content-Type",
				"application/timestamp-query");
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);

		// If client authentication
		if ((this.certificatePath != null) && (this.certificatePassword != null)) {
			if (url.getProtocol().equals("https") == false) {
				throw new TimeStampTokenException(
						"Invalid protocol for SSL client authentication");
			} else {
				HttpsURLConnection httpsURlConnection = (HttpsURLConnection) httpConnection;
				httpsURlConnection.setSSLSocketFactory(createSslContext()
						.getSocketFactory());
			}
		}

		// Set parameters to establish connection
		httpConnection.setReadTimeout(15000); // 15s
		httpConnection.setConnectTimeout(30000); // 30s
		// Connect
		httpConnection.connect();

		// Send Request
		OutputStream out = httpConnection.getOutputStream();
		// The DER-encoded request is written and the output closed before the status is read,
		// which completes the POST body.
		out.write(requestBytes);
		out.close();

		// Verify HTTP Status Code
		int responseCode = httpConnection.getResponseCode();
		// Any status other than 200 is an error, and both the code and the reason phrase go into
		// the message.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new TimeStampTokenException("Error trying to connect to TSA: "
					+ responseCode + " - "
					+ httpConnection.getResponseMessage());
		}

		// Get Http Response
		InputStream in = httpConnection.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int readCount = 0;
		byte[] buff = new byte[1024];
		// Copies the body in chunks of up to 1024 bytes until read returns -1 at end of stream.
		while ((readCount = in.read(buff, 0, buff.length)) >= 0) {
			baos.write(buff, 0, readCount);
		}

		byte[] bytesContentResponse = baos.toByteArray();

		String encodingResponse = null;

		// A body sent with Content-Encoding "base64" is decoded with commons-codec, so the caller
		// always receives DER bytes.
		if ((encodingResponse = httpConnection.getContentEncoding()) != null
				&& encodingResponse.equalsIgnoreCase("base64")) {
			bytesContentResponse = org.apache.commons.codec.binary.Base64
					.decodeBase64(bytesContentResponse);
		}

		return bytesContentResponse;
	}

	/**
	 * Creates SSL context to send the ssl request.
	 */
	private SSLContext createSslContext() {
		// Builds a TLS context whose client key comes from the PKCS12 file, with the same password
		// for the store and the key. The trust store holds only certificates from the SSL-context
		// certificate manager, not the JVM defaults. Any failure becomes an IllegalStateException.
		try {
			// Load the identity key store.
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new FileInputStream(new File(this.certificatePath)),
					this.certificatePassword.toCharArray());
			// Set up key manager factory to use our key store
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance("SunX509");
			keyManagerFactory.init(keyStore,
					this.certificatePassword.toCharArray());
			// Get the Key manager from the factory
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

			// initialize the secure random number generator
			SecureRandom secureRandom = new SecureRandom();

			KeyStore trustStore = KeyStore.getInstance("JKS");
			// Loada keystore vazio somente para possibilitar a iniciação
			trustStore.load(null, "changeit".toCharArray());

			// Obtém os certificados confiáveis para o contexto SSL
			CertificateManager certMan = RepositoryServiceFactory
					.getReliableCertificatesRepositoryInstance()
					.getSslContextCertificateManager();

			// Collects certificates from every domain of the manager. Each one is stored under its
			// subject DN, so a later certificate with the same DN replaces the earlier entry.
			String[] domains = certMan.domains();

			for (int i = 0; i < domains.length; i++) {
				X509CertificateImpl[] certs = certMan
						.getCertificates(domains[i]);

				for (int j = 0; j < certs.length; j++) {

					X509Certificate cert = toX509Certificate(certs[j]
							.getEncoded());

					trustStore.setCertificateEntry(cert.getSubjectDN()
							.getName(), cert);

				}
			}

			

			TrustManagerFactory trustAlgoFac = TrustManagerFactory.getInstance(
					"SunX509");
			trustAlgoFac.init(trustStore);

			// Create and initialize SSLContext for HTTPS
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustAlgoFac.getTrustManagers(),
					secureRandom);
			return sslContext;
		} catch (Exception e) {
			throw new IllegalStateException("Error to config context SSL", e);
		}
	}

	/**
	 * Re-parses library-encoded certificate bytes as a standard JCA X509Certificate for the
	 * KeyStore. A failure to close the in-memory stream is ignored.
	 */
	private static X509Certificate toX509Certificate(byte[] encoded)
			throws java.security.cert.CertificateException {
		InputStream in = new ByteArrayInputStream(encoded);
		try {
			CertificateFactory fac = CertificateFactory.getInstance("X.509");
			return (X509Certificate) fac.generateCertificate(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
