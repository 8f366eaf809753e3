// Stand-in for the RFC 3161 timestamp authority that the tsaAddress setting points at (a real TSA
// can't be reached here): a small HTTP server on 127.0.0.1 answering application/timestamp-query
// requests with BouncyCastle's TimeStampResponseGenerator, signing with the key of a PKCS#12 file.
package br.com.selranix.stubs.tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Local RFC 3161 TSA. Start from the command line with {@code TsaServer <port> <pkcs12> <password>}
 * or from a test with {@code new TsaServer(port, p12, password).start()} (port 0 picks a free one;
 * {@link #getUrl()} gives the address for {@code tsaAddress}). The PKCS#12's first key entry signs;
 * its certificate needs a critical extended key usage id-kp-timeStamping.
 */
public class TsaServer {

	private static final Logger logger = LoggerFactory.getLogger(TsaServer.class);

	/** TSA policy put in every token. */
	public static final String POLICY_OID = "1.2.3.4.1";

	private final int port;
	private final PrivateKey key;
	private final X509Certificate[] chain;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private HttpServer server;

	public TsaServer(int port, String pkcs12Path, char[] password) throws IOException, GeneralSecurityException {
		this.port = port;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pkcs12Path)) {
			keyStore.load(in, password);
		}
		String alias = null;
		for (String a : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(a)) {
				alias = a;
				break;
			}
		}
		if (alias == null) {
			throw new GeneralSecurityException("No key entry in " + pkcs12Path);
		}
		this.key = (PrivateKey) keyStore.getKey(alias, password);
		Certificate[] certs = keyStore.getCertificateChain(alias);
		this.chain = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			chain[i] = (X509Certificate) certs[i];
		}
	}

	/** Starts listening on 127.0.0.1. */
	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		logger.info("TSA listening on {}", getUrl());
	}

	/** The port listened on (the chosen one when started with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to configure as tsaAddress. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			byte[] answer = respond(body);
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} catch (Exception e) {
			logger.error("TSA request failed", e);
			// A request that cannot be parsed or answered gets HTTP 400 with no body, unlike an
			// RFC 3161 TSA, which reports a refused request inside a TimeStampResp whose status
			// says why.
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	/** Builds the TimeStampResp for a DER TimeStampReq. */
	private byte[] respond(byte[] requestBytes) throws Exception {
		TimeStampRequest request = new TimeStampRequest(requestBytes);
		String sigAlg = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(sigAlg, key, chain[0]),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(POLICY_OID));
		List<X509Certificate> certs = new ArrayList<>();
		Collections.addAll(certs, chain);
		tokenGenerator.addCertificates(new JcaCertStore(certs));
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		TimeStampResponse response = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
		logger.debug("TSA answered with status {}", response.getStatus());
		return response.getEncoded();
	}

	/** Runs the TSA until the process ends: {@code <port> <pkcs12> <password>}. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: TsaServer <port> <pkcs12 file> <password>");
			System.exit(2);
		}
		TsaServer tsa = new TsaServer(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
		tsa.start();
		System.out.println("TSA listening on " + tsa.getUrl());
	}
}
