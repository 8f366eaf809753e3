package br.com.selranix.certisigner.timestamp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.bean.TimeStampInformation;
import br.com.selranix.certisigner.signature.CryptoProcess;

/** Timestamp jobs through CryptoProcess.TimeStamp / new TimeStamp(), against the fixture's TSA stand-in. */
class TimeStampJobsTest {

	/**
	 * The fixed content to timestamp. Its SHA-256 digest is computed once in start.
	 */
	static final byte[] CONTENT = "conteudo a carimbar".getBytes(StandardCharsets.UTF_8);
	static byte[] digest;

	@BeforeAll
	static void start() throws Exception {
		TestFixture.start();
		digest = MessageDigest.getInstance("SHA-256").digest(CONTENT);
	}

	/** What the TSA returned for CONTENT: time, the TSA's own certificate, SHA-256, the imprint and the token. */
	static void assertStamp(TimeStampInformation info, long before) {
		assertTrue(info.isValid(), () -> "errors: " + info.getErrorMessages());
		// The generation time must fall within [before − 1 s, now + 1 s]. For example, before = 10
		// 000 ms gives a lower bound of 9 000.
		assertTrue(info.getGeneratedTimeStamp().getTime() >= before - 1000 && info.getGeneratedTimeStamp().getTime() <= System.currentTimeMillis() + 1000);
		// Both serials are compared as uppercase hex without leading zeros. For example, 2587
		// gives "a1b" → "A1B", and "0A1B" → "A1B".
		assertEquals(TestFixture.TSA.cert.getSerialNumber().toString(16).toUpperCase(), info.getCertificate().getSerialNumber().replaceFirst("^0+", ""),
				"the TSA's certificate, not another of the chain");
		// The algorithm name is written without a hyphen.
		assertEquals("SHA256", info.getHashAlgorithm());
		assertArrayEquals(digest, info.getMessageImprintDigest());
		// The imprint is checked in the token itself as well as in the copy held by the info.
		assertArrayEquals(digest, info.getTsToken().getTimeStampInfo().getMessageImprintDigest());
		assertNotNull(info.getRawEncoding());
	}

	@Test
	void timestampForHashBytesAndStream() throws Exception {
		long before = System.currentTimeMillis();
		// The imprint entry takes the digest directly. The byte and stream entries hash CONTENT
		// themselves, so all three must carry the same imprint.
		assertStamp(CryptoProcess.TimeStamp.getTimeStampInfoFromImprint(digest), before);
		assertStamp(new TimeStamp().getTimeStampInfo(CONTENT), before);
		assertStamp(new TimeStamp().getTimeStampInfo(new ByteArrayInputStream(CONTENT)), before);
	}

	@Test
	void validateTimeStampAgainstContent() throws Exception {
		byte[] token = CryptoProcess.TimeStamp.getTimeStampInfo(CONTENT).getRawEncoding();
		TimeStampInformation ok = CryptoProcess.TimeStamp.validateTimeStamp(CONTENT, token);
		assertTrue(ok.isValid(), () -> "errors: " + ok.getErrorMessages());
		assertEquals("Carimbo do Tempo Teste", ok.getSubjectCommonName());
		assertArrayEquals(digest, ok.getMessageImprintDigest());

		TimeStampInformation other = CryptoProcess.TimeStamp.validateTimeStamp("outro conteudo".getBytes(StandardCharsets.UTF_8), token);
		assertFalse(other.isValid());
		// The first error reports that the token does not belong to the content given.
		assertEquals("O carimbo do tempo não é do conteúdo original passado", other.getErrorMessages().get(0).getMessage());

		// Bytes that are not a token give an invalid result rather than an exception.
		assertFalse(CryptoProcess.TimeStamp.validateTimeStamp(CONTENT, "não é um carimbo".getBytes(StandardCharsets.UTF_8)).isValid());
	}

	/** A token from a TSA outside the trusted TIMESTAMP_AUTHORITY store: wrapped as is, refused by validation. */
	@Test
	void wrapTokenAndRefuseUntrustedTsa() throws Exception {
		// The self-signed certificate is valid from a day ago to a day ahead (86 400 000 ms = 24
		// h), so expiry is not what gets it refused.
		KeyPair k = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=TSA Fora da Cadeia, C=BR");
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L), name, k.getPublic());
		// The token generator requires the timeStamping extended key usage, marked critical.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", k.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
		g.addCertificates(new JcaCertStore(java.util.List.of(cert)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// Without certReq the token carries no certificate: wrapped with none
		assertNull(CryptoProcess.TimeStamp.newInstance(g.generate(request.generate(TSPAlgorithms.SHA256, digest), BigInteger.ONE, new Date())).getCertificate());
		request.setCertReq(true);
		// Serial numbers ONE and TWO keep the two tokens apart.
		TimeStampToken token = g.generate(request.generate(TSPAlgorithms.SHA256, digest), BigInteger.TWO, new Date());

		TimeStampInformation info = CryptoProcess.TimeStamp.newInstance(token);
		// newInstance keeps the very token object it was given.
		assertSame(token, info.getTsToken());
		assertEquals(token.getTimeStampInfo().getGenTime(), info.getGeneratedTimeStamp());
		assertEquals("TSA Fora da Cadeia", info.getSubjectCommonName());
		assertEquals("SHA256", info.getHashAlgorithm());
		assertArrayEquals(digest, info.getMessageImprintDigest());

		// Wrapping a token checks no trust; only validateTimeStamp refuses the TSA.
		TimeStampInformation v = CryptoProcess.TimeStamp.validateTimeStamp(CONTENT, token.getEncoded());
		assertFalse(v.isValid(), "untrusted TSA accepted");
		assertTrue(v.getErrorMessages().get(0).getMessage().contains("not trusted"));
		// The error keeps its code as well as its message.
		assertNotNull(v.getErrorMessages().get(0).getErrorCode(), "the validation's error code is kept");
	}
}
