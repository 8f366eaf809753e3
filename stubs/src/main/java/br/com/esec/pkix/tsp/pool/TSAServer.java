// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.pool.TSAServer (the SDK itself can't be had):
// an RFC 3161 client that POSTs application/timestamp-query requests to the configured address.
package br.com.esec.pkix.tsp.pool;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.tsp.PKCS7TSPToken;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

/** RFC 3161 time-stamp client for one TSA address. */
public class TSAServer {

	private static final Logger logger = LoggerFactory.getLogger(TSAServer.class);
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 15000;

	private final URL url;
	private final CertificateManager tsaTrust;
	private final String digestAlgorithm;
	private final boolean certReq;
	private final boolean useNonce;
	private final SSLContext sslContext;
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param url the TSA address (http or https)
	 * @param tsaTrust trust anchors for the TSA certificate; null skips the trust check
	 * @param digestAlgorithm digest of the message imprint, e.g. "SHA-256" or "SHA1"
	 * @param sslClientCertPath PKCS#12 for HTTPS client authentication, or null/blank
	 * @param sslTrust trust anchors for the HTTPS server; null means the JDK's
	 */
	public TSAServer(String url, CertificateManager tsaTrust, String digestAlgorithm, boolean certReq, boolean useNonce,
			String sslClientCertPath, String sslClientCertPassword, CertificateManager sslTrust) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, CertificateManagerException,
			NoSuchProviderException, URISyntaxException {
		this.url = new URI(url.trim()).toURL();
		this.tsaTrust = tsaTrust;
		this.digestAlgorithm = digestAlgorithm == null || digestAlgorithm.isBlank() ? "SHA-256" : digestAlgorithm;
		MessageDigest.getInstance(this.digestAlgorithm);
		this.certReq = certReq;
		this.useNonce = useNonce;
		this.sslContext = "https".equalsIgnoreCase(this.url.getProtocol())
				? createSslContext(sslClientCertPath, sslClientCertPassword, sslTrust)
				: null;
	}

	/** Time-stamps the data: the imprint is its hash with the configured digest. */
	public PKCS7TSPToken requestToken(byte[] data) throws GeneralSecurityException, IOException {
		byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(data);
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(certReq);
			BigInteger nonce = useNonce ? new BigInteger(64, random) : null;
			TimeStampRequest request = generator.generate(
					new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm.toUpperCase()), digest, nonce);
			TimeStampResponse response = new TimeStampResponse(post(request.getEncoded()));
			response.validate(request);
			TimeStampToken token = response.getTimeStampToken();
			if (token == null) {
				throw new GeneralSecurityException("TSA " + url + " refused the request: status " + response.getStatus() + " "
						+ response.getStatusString());
			}
			checkToken(token);
			return new PKCS7TSPToken(token.getEncoded());
		} catch (GeneralSecurityException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException("Time-stamp from " + url + " failed: " + e.getMessage(), e);
		}
	}

	/** Verifies the token's signature and chains its certificate to the TSA trust anchors. */
	private void checkToken(TimeStampToken token) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty()) {
			if (certReq) {
				throw new GeneralSecurityException("The TSA certificate is not in the token");
			}
			logger.debug("Token without the TSA certificate; its signature is not checked");
			return;
		}
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		X509Certificate tsaCert = converter.getCertificate(matches.iterator().next());
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
		if (tsaTrust == null) {
			return;
		}
		List<X509Certificate> pool = new ArrayList<>();
		for (Object holder : token.getCertificates().getMatches(null)) {
			pool.add(converter.getCertificate((X509CertificateHolder) holder));
		}
		List<X509Certificate> anchors = trustedCertificates(tsaTrust);
		pool.addAll(anchors);
		X509Certificate current = tsaCert;
		for (int depth = 0; depth < 10; depth++) {
			if (anchors.contains(current)) {
				return;
			}
			X509Certificate issuer = null;
			for (X509Certificate candidate : pool) {
				if (!candidate.equals(current) && candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
					try {
						current.verify(candidate.getPublicKey());
						issuer = candidate;
						break;
					} catch (GeneralSecurityException e) {
						logger.trace("Not issued by {}", candidate.getSubjectX500Principal());
					}
				}
			}
			if (issuer == null) {
				break;
			}
			current = issuer;
		}
		throw new GeneralSecurityException("The TSA certificate " + tsaCert.getSubjectX500Principal() + " is not trusted");
	}

	private static List<X509Certificate> trustedCertificates(CertificateManager manager) throws CertificateManagerException {
		List<X509Certificate> certs = new ArrayList<>();
		for (String domain : manager.domains()) {
			for (X509Certificate cert : manager.getCertificates(domain)) {
				certs.add(cert);
			}
		}
		return certs;
	}

	private byte[] post(byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (sslContext != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("TSA " + url + " answered HTTP " + status + " " + connection.getResponseMessage());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		if ("base64".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
			return Base64.getMimeDecoder().decode(body.toByteArray());
		}
		return body.toByteArray();
	}

	private static SSLContext createSslContext(String clientCertPath, String clientCertPassword, CertificateManager sslTrust)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, CertificateManagerException {
		try {
			KeyManagerFactory kmf = null;
			if (clientCertPath != null && !clientCertPath.isBlank()) {
				char[] password = clientCertPassword == null ? new char[0] : clientCertPassword.toCharArray();
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(clientCertPath)) {
					keyStore.load(in, password);
				}
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
			}
			TrustManagerFactory tmf = null;
			if (sslTrust != null) {
				List<X509Certificate> anchors = trustedCertificates(sslTrust);
				if (!anchors.isEmpty()) {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					for (int i = 0; i < anchors.size(); i++) {
						trustStore.setCertificateEntry("trusted" + i, anchors.get(i));
					}
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(trustStore);
				}
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
			return context;
		} catch (java.security.UnrecoverableKeyException | java.security.KeyManagementException e) {
			throw new KeyStoreException("Cannot set up HTTPS for the TSA: " + e.getMessage(), e);
		}
	}
}
