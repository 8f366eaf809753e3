package br.com.selranix.certisigner.services;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.TestFixture.Entity;
import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.exceptions.SignerException;

/** Authentication jobs through new AuthenticationService(), with the client's side signed in the test. */
class AuthenticationJobsTest {

	/**
	 * Shared by every test; each test draws its own challenges from it.
	 */
	static final AuthenticationService AUTH = new AuthenticationService();

	@BeforeAll
	static void start() {
		// TestFixture.start() has to run before any test touches the fixture's entities or
		// certificates.
		TestFixture.start();
	}

	/** What a client sends back: detached CMS (Base64) over the decoded challenge, with its chain root first (a set has no order). */
	static String signPackage(Entity e, String challenge) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(e.key), e.cert));
		List<X509Certificate> chain = new ArrayList<>(Arrays.asList(e.chain));
		// Reversing e.chain inverts the order it comes in, so the service cannot rely on the order
		// of the certificates in the package.
		Collections.reverse(chain);
		g.addCertificates(new JcaCertStore(chain));
		// The false makes the CMS detached, so the challenge is not embedded and the service has
		// to supply it. The signed content is the 20 decoded bytes, not the Base64 text.
		byte[] cms = g.generate(new CMSProcessableByteArray(Base64.getDecoder().decode(challenge)), false).getEncoded();
		return Base64.getEncoder().encodeToString(cms);
	}

	/** SHA256withRSA over the SHA-256 digest of the challenge text, as validateChallenge expects. */
	static byte[] signChallenge(Entity e, String challenge) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(e.key);
		// The signed input is the 32-byte SHA-256 digest of the challenge text as UTF-8, and
		// SHA256withRSA hashes it once more. Unlike signPackage, the Base64 text is not decoded.
		s.update(MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8)));
		return s.sign();
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	@Test
	void challengeSignedAsDetachedCmsPasses() throws Exception {
		String challenge = AUTH.createAuthenticationPackage();
		// The challenge is 20 bytes, which is 28 Base64 characters: 7 groups of 4, the last one
		// padded. Two calls must give different challenges.
		assertEquals(20, Base64.getDecoder().decode(challenge).length);
		assertNotEquals(challenge, AUTH.createAuthenticationPackage());

		String signed = signPackage(TestFixture.PERSON, challenge);
		// A bare "true;" means no information was asked for. validatePackageAndGetInfo puts the
		// requested field after the semicolon.
		assertEquals("true;", AUTH.validatePackage(challenge, signed));
		assertEquals("true;" + TestFixture.CPF, AUTH.validatePackageAndGetInfo(challenge, signed, Information.eCPF_INFO_CPF));
		CertificateInformation ci = AUTH.validatePackageAndGetCertificateInformation(challenge, signed);
		// The subject common name joins the name and the CPF with ':'.
		assertEquals(TestFixture.PERSON_NAME + ":" + TestFixture.CPF, ci.getSubjectCommonName());
		assertEquals(TestFixture.CPF, ci.getCpf());
	}

	@Test
	void signedPackageIsRefused() throws Exception {
		String challenge = AUTH.createAuthenticationPackage();
		// the package of another challenge
		String signed = signPackage(TestFixture.PERSON, AUTH.createAuthenticationPackage());
		// The signature itself is valid, but it covers another challenge, so both calls refuse it.
		assertTrue(AUTH.validatePackage(challenge, signed).startsWith("false;"));
		assertNull(AUTH.validatePackageAndGetCertificateInformation(challenge, signed));
		// signed by a certificate outside the AUTHENTICATION store, or revoked
		for (Entity e : new Entity[] { TestFixture.UNTRUSTED, TestFixture.REVOKED }) {
			String other = signPackage(e, challenge);
			// The text after "false;" tells a revoked certificate apart from one whose chain the
			// store does not trust.
			assertTrue(AUTH.validatePackage(challenge, other).startsWith("false;" + (e == TestFixture.REVOKED ? "Certificate revoked" : "Chain of trust broken")), e.name);
			assertTrue(AUTH.validatePackageAndGetInfo(challenge, other, Information.eCPF_INFO_CPF).startsWith("false;"), e.name);
		}
		// An empty challenge or a null package throws instead of returning "false;".
		assertThrows(SignerException.class, () -> AUTH.validatePackage("", signed));
		assertThrows(SignerException.class, () -> AUTH.validatePackage(challenge, null));
	}

	@Test
	void signedChallengeAndHash() throws Exception {
		String challenge = AUTH.createAuthenticationPackage();
		byte[] right = signChallenge(TestFixture.PERSON, challenge), wrong = signChallenge(TestFixture.COMPANY, challenge);
		String cert = b64(TestFixture.PERSON.cert.getEncoded());
		assertEquals("true;valid signature", AUTH.validateChallenge(challenge, b64(right), cert));
		assertEquals("false;invalid signature", AUTH.validateChallenge(challenge, b64(wrong), cert));
		// The same signature checked against a new challenge fails, so the challenge text is part
		// of what is verified.
		assertEquals("false;invalid signature", AUTH.validateChallenge(AUTH.createAuthenticationPackage(), b64(right), cert));
		// validateSignedHash checks the same input as validateChallenge but takes the certificate
		// object and returns a boolean.
		assertTrue(AUTH.validateSignedHash(TestFixture.PERSON.cert, "SHA256withRSA", right, challenge));
		assertFalse(AUTH.validateSignedHash(TestFixture.PERSON.cert, "SHA256withRSA", wrong, challenge));
	}

	@Test
	void signedChallengeRulesAndErrors() throws Exception {
		// For an untrusted signer, validateChallenge answers a bare "false;" with no reason,
		// unlike validatePackage.
		String challenge = AUTH.createAuthenticationPackage();
		// a right signature by a certificate the AUTHENTICATION store does not trust
		assertEquals("false;", AUTH.validateChallenge(challenge, b64(signChallenge(TestFixture.UNTRUSTED, challenge)),
				b64(TestFixture.UNTRUSTED.cert.getEncoded())));
		String sig = b64(signChallenge(TestFixture.PERSON, challenge));
		// An empty signature or a null certificate throws rather than returning "false;".
		assertThrows(SignerException.class, () -> AUTH.validateChallenge(challenge, "", b64(TestFixture.PERSON.cert.getEncoded())));
		assertThrows(SignerException.class, () -> AUTH.validateChallenge(challenge, sig, null));
	}
}
