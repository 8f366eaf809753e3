package br.com.selranix.certisigner.certs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.DirectoryCertificateManager;
import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.TestFixture.Entity;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.ReliableCertificatesRepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.CapiSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.HardwareRepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.JksFileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.PKCS11SignerInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

/** Configuration, trusted stores and every certificate source, from RepositoryServiceFactory. */
class CertificateRepositoriesTest {

	private static final String PIN = TestFixture.PASSWORD;

	@BeforeAll
	static void start() {
		TestFixture.start();
	}

	/** The one certificate of a repository, checked to be the entity's with its own private key. */
	private static void assertHoldsKeyOf(Entity e, RepositoryInterface repo) throws Exception {
		CertificateList list = repo.getCertificatesWithPrivateKey(false);
		assertEquals(1, list.size());
		X509Certificate cert = list.getCertificate(0).getCertificate();
		assertArrayEquals(e.cert.getEncoded(), cert.getEncoded());
		PrivateKey key = repo.getCertAndKey(cert).getPrivateKey();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(e.name.getBytes(StandardCharsets.UTF_8));
		byte[] signature = s.sign();
		s.initVerify(e.cert.getPublicKey());
		s.update(e.name.getBytes(StandardCharsets.UTF_8));
		assertTrue(s.verify(signature), "the key is not the certificate's");
	}

	@Test
	void generalConfigurationReadsTheFileAndTakesRuntimeSettings() throws Exception {
		GeneralConfiguration gc = GeneralConfiguration.getInstance();
		assertEquals("dd/MM/yyyy", gc.getDateFormat());
		assertEquals(TestFixture.TSA_URL, gc.getTsaAddress());
		assertEquals(RepositoryType.CERTIFICATE_REPOSITORY_HSM, gc.getHardwareRepository());
		assertEquals(TestFixture.HSM_LIBRARY, gc.getHsmLibName());
		assertEquals(new File(TestFixture.DIR, "crl-cache").getPath(), gc.getPathToCrlCache());
		assertEquals("SHA256withRSA", gc.getSignatureAlgorithm());
		String digest = gc.getDataDigestAlgorithm();
		try {
			gc.setDataDigestAlgorithm("SHA-512");
			assertEquals("SHA512withRSA", GeneralConfiguration.getInstance().getSignatureAlgorithm());
		} finally {
			gc.setDataDigestAlgorithm(digest);
		}
	}

	@Test
	void trustedStoresPerRoleAndRebindingOne() throws Exception {
		ReliableCertificatesRepositoryInterface rcr = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance();
		assertEquals(8, rcr.getReliableProperties().size());
		assertEquals("TRUSTED_PFX", rcr.getReliablePropertiesById(7).getName());
		for (CertificateManager cm : new CertificateManager[] { rcr.getDefaultCertificateManager(), rcr.getSignatureCertificateManager(),
				rcr.getAuthenticationCertificateManager(), rcr.getCryptographyCertificateManager(), rcr.getTimeStampAuthorityCertificateManager(),
				rcr.getSslContextCertificateManager() })
			assertEquals(1, cm.getCertificates(CertificateManager.ROOT_CA_DOMAIN).length);
		try {
			rcr.setSignatureCertificateManager(7);
			CertificateManager pfx = rcr.getSignatureCertificateManager();
			assertNotEquals(DirectoryCertificateManager.class, pfx.getClass());
			assertArrayEquals(TestFixture.ROOT.cert.getEncoded(), pfx.getCertificates(CertificateManager.ROOT_CA_DOMAIN)[0].getEncoded());
		} finally {
			rcr.setSignatureCertificateManager(2);
		}
		assertEquals(DirectoryCertificateManager.class, rcr.getSignatureCertificateManager().getClass());

		// The file re-read: the SIGNATURE store pointed at another folder is the one used from then on
		Path file = TestFixture.GENERAL_PROPERTIES.toPath();
		String original = Files.readString(file, StandardCharsets.ISO_8859_1);
		File other = new File(TestFixture.DIR, "other-trusted");
		Files.createDirectories(new File(other, CertificateManager.ROOT_CA_DOMAIN).toPath());
		Files.write(new File(other, CertificateManager.ROOT_CA_DOMAIN + "/ac-outra.cer").toPath(), TestFixture.OTHER_ROOT.cert.getEncoded());
		try {
			String key = "pathToCertificateManager.2.local = ";
			Files.writeString(file, original.replace(key + TestFixture.TRUSTED.getPath(), key + other.getPath()), StandardCharsets.ISO_8859_1);
			RepositoryServiceFactory.restartReliableCertificateChain();
			assertArrayEquals(TestFixture.OTHER_ROOT.cert.getEncoded(), RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
					.getSignatureCertificateManager().getCertificates(CertificateManager.ROOT_CA_DOMAIN)[0].getEncoded());
		} finally {
			Files.writeString(file, original, StandardCharsets.ISO_8859_1);
			RepositoryServiceFactory.restartReliableCertificateChain();
		}
	}

	@Test
	void pkcs12ByPathBytesAndStream() throws Exception {
		assertHoldsKeyOf(TestFixture.PERSON, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, TestFixture.PERSON.p12.getPath(), PIN));
		byte[] p12 = Files.readAllBytes(TestFixture.COMPANY.p12.toPath());
		assertHoldsKeyOf(TestFixture.COMPANY, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, p12, PIN));
		try (InputStream in = new FileInputStream(TestFixture.COMPANY.p12)) {
			assertHoldsKeyOf(TestFixture.COMPANY, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, in, PIN));
		}
		// A stream that gives its bytes in two parts, available() telling of the first part only
		try (InputStream in = new SequenceInputStream(new ByteArrayInputStream(p12, 0, 100), new ByteArrayInputStream(p12, 100, p12.length - 100))) {
			assertHoldsKeyOf(TestFixture.COMPANY, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, in, PIN));
		}
		// The forms that take a keystore password write their PKCS#12 to a temporary file, not to one named after it
		String keystorePassword = "keystore-" + System.nanoTime();
		assertHoldsKeyOf(TestFixture.COMPANY, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, p12, PIN, keystorePassword));
		try (InputStream in = new FileInputStream(TestFixture.COMPANY.p12)) {
			assertHoldsKeyOf(TestFixture.COMPANY, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, in, PIN, keystorePassword));
		}
		assertFalse(new File(keystorePassword).exists());
		// The path form again (cached per path): still the person's, not the last bytes' or stream's.
		assertHoldsKeyOf(TestFixture.PERSON, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, TestFixture.PERSON.p12.getPath(), PIN));
	}

	@Test
	void pkcs12WrongPinOrMissingFileEndInSignerException() throws Exception {
		SignerException e = assertThrows(SignerException.class,
				() -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, TestFixture.REVOKED.p12.getPath(), "4321"));
		assertEquals(6, e.getIdProcess());
		byte[] p12 = Files.readAllBytes(TestFixture.EXPIRED.p12.toPath());
		e = assertThrows(SignerException.class, () -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, p12, "4321"));
		assertEquals(6, e.getIdProcess());
		e = assertThrows(SignerException.class, () -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX,
				new File(TestFixture.DIR, "missing.p12").getPath(), PIN));
		// The wrapped error is the cause and keeps where it was raised
		assertTrue(e.getCause() instanceof FileNotFoundException);
		assertNotEquals(SignerException.class.getName(), e.getCause().getStackTrace()[0].getClassName());
		InputStream closed = new FileInputStream(TestFixture.COMPANY.p12);
		closed.close();
		e = assertThrows(SignerException.class, () -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, closed, PIN));
		assertEquals(6, e.getIdProcess());
	}

	@Test
	void signingRepositoryFromCertificateAndKeyBytes() throws Exception {
		assertHoldsKeyOf(TestFixture.PERSON, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX,
				TestFixture.PERSON.cert.getEncoded(), Files.readAllBytes(TestFixture.PERSON.keyFile.toPath()), PIN));
		String keystorePin = "keystore-" + System.nanoTime();
		assertHoldsKeyOf(TestFixture.PERSON, RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX,
				TestFixture.PERSON.cert.getEncoded(), Files.readAllBytes(TestFixture.PERSON.keyFile.toPath()), PIN, keystorePin));
		assertFalse(new File(keystorePin).exists());
	}

	@Test
	void jksAliasesAndKeyByAliasAndPassword() throws Exception {
		JksFileCertificateSignerInterface jks = (JksFileCertificateSignerInterface) RepositoryServiceFactory
				.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_JKS, TestFixture.PERSON.jks.getPath(), PIN);
		assertEquals(Collections.singletonList("person"), Collections.list(jks.getAliases()));
		CertificateList byAlias = jks.getCertificateWithPrivateKey("person", PIN);
		assertArrayEquals(TestFixture.PERSON.cert.getEncoded(), byAlias.getX509Certificate(0).getEncoded());
		Certificate bySerial = jks.getCertificateBySerialNumberWithPrivateKey(TestFixture.PERSON.cert.getSerialNumber(), PIN, false);
		assertNotNull(jks.getCertAndKey(bySerial.getCertificate()).getPrivateKey());

		assertEquals(3, assertThrows(SignerException.class, () -> jks.getCertificateWithPrivateKey("person", "4321")).getIdProcess());
		assertEquals(33, assertThrows(SignerException.class,
				() -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_JKS, TestFixture.COMPANY.jks.getPath(), "4321"))
				.getIdProcess());
	}

	@Test
	void cerFileGivesTheCertificateWithItsChainAndNoKey() throws Exception {
		RepositoryInterface cer = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_CER, TestFixture.COMPANY.cer.getPath());
		CertificateAndKey[] entries = cer.getCertificatesFromCryptoDevice();
		assertEquals(1, entries.length);
		X509Certificate[] chain = entries[0].getCertificateChain();
		assertEquals(3, chain.length);
		assertArrayEquals(TestFixture.COMPANY.cert.getEncoded(), chain[0].getEncoded());
		assertArrayEquals(TestFixture.ROOT.cert.getEncoded(), chain[2].getEncoded());
		assertNull(entries[0].getPrivateKey());
		assertThrows(SignerException.class, () -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_CER,
				new File(TestFixture.DIR, "missing.cer").getPath()));
	}

	@Test
	void tokenOverHsmPkcs11AndJss() throws Exception {
		assumeTrue(TestFixture.TOKEN_READY, "SoftHSM2 token not visible to this JVM (SOFTHSM2_CONF unset)");
		HardwareRepositoryInterface hsm = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_HSM, PIN, TestFixture.TOKEN_SLOT_INDEX,
				TestFixture.HSM_LIBRARY);
		assertHoldsKeyOf(TestFixture.PERSON, hsm);
		assertSame(hsm, RepositoryServiceFactory.getInstance(PIN));
		PKCS11SignerInterface pkcs11 = (PKCS11SignerInterface) RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_PKCS11, PIN);
		assertTrue(pkcs11.hasToken());
		assertHoldsKeyOf(TestFixture.PERSON, pkcs11);
		HardwareRepositoryInterface jss = (HardwareRepositoryInterface) RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_JSS, PIN);
		assertHoldsKeyOf(TestFixture.PERSON, jss);
		for (HardwareRepositoryInterface token : new HardwareRepositoryInterface[] { hsm, pkcs11, jss }) {
			assertTrue(token.verifyPIN(PIN.toCharArray()), token.getRepoName());
			assertFalse(token.verifyPIN("4321".toCharArray()), token.getRepoName());
			assertHoldsKeyOf(TestFixture.PERSON, token);
		}
	}

	@Test
	void windowsStoreStandIn() throws Exception {
		String file = System.getProperty("certisigner.mscapi.pkcs12"), password = System.getProperty("certisigner.mscapi.password");
		System.setProperty("certisigner.mscapi.pkcs12", TestFixture.COMPANY.p12.getPath());
		System.setProperty("certisigner.mscapi.password", PIN);
		try {
			CapiSignerInterface capi = RepositoryServiceFactory.getInstance();
			assertHoldsKeyOf(TestFixture.COMPANY, capi);
		} finally {
			restore("certisigner.mscapi.pkcs12", file);
			restore("certisigner.mscapi.password", password);
		}
	}

	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	@Test
	void trustedStoreRepositoryFindAddChainAndDigest(@TempDir Path dir) throws Exception {
		RepositorySignerInterface repo = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
		KeyStore ks = repo.getKeyStore();
		assertNotNull(ks.getCertificateAlias(TestFixture.CA.cert));
		assertNotNull(ks.getCertificateAlias(TestFixture.ROOT.cert));
		String alias = repo.getFreeAliasForUse();
		repo.addCertificate(alias, TestFixture.PERSON.cert);
		assertNotEquals(alias, repo.getFreeAliasForUse());
		// an added certificate stays in the store the next call returns
		assertNotNull(repo.getKeyStore().getCertificateAlias(TestFixture.PERSON.cert));

		X509Certificate[] chain = repo.getCertificateChain(TestFixture.PERSON.cert);
		assertEquals(2, chain.length);
		assertArrayEquals(TestFixture.CA.cert.getEncoded(), chain[0].getEncoded());
		assertArrayEquals(TestFixture.ROOT.cert.getEncoded(), chain[1].getEncoded());
		assertEquals(0, repo.getCertificateChain(TestFixture.UNTRUSTED.cert).length);

		// find searches the default store's OTHER_PEOPLE folder; the fixture's has none, so one is swapped in here.
		File others = new File(dir.toFile(), CertificateManager.OTHER_PEOPLE_DOMAIN);
		others.mkdirs();
		Files.copy(TestFixture.COMPANY.cer.toPath(), new File(others, "company.cer").toPath());
		DirectoryCertificateManager store = new DirectoryCertificateManager(dir.toString());
		store.load(null);
		Class<?> signer = Class.forName("br.com.selranix.certisigner.services.KeyStoreRepositorySigner");
		Object saved = TestFixture.getStatic(signer, "certificateManager");
		try {
			TestFixture.setStatic(signer, "certificateManager", store);
			X509Certificate company = TestFixture.COMPANY.cert;
			Certificate found = repo.findCertificate(company.getSerialNumber(), company.getIssuerDN().getName());
			assertArrayEquals(company.getEncoded(), found.getCertificate().getEncoded());
			assertNull(repo.findCertificate(TestFixture.PERSON.cert.getSerialNumber(), company.getIssuerDN().getName()));
			assertEquals(1, repo.getCertificatesFromOtherPeople("empresa teste").size());
		} finally {
			TestFixture.setStatic(signer, "certificateManager", saved);
		}

		byte[] abc = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
		File file = new File(dir.toFile(), "abc.txt");
		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(abc, repo.calculateMessageDigest("abc".getBytes(StandardCharsets.UTF_8), "SHA-256"));
		assertArrayEquals(abc, repo.calculateMessageDigest("abc", "SHA-256"));
		assertArrayEquals(abc, repo.calculateMessageDigest(file, "SHA-256"));
		assertThrows(SignerException.class, () -> repo.calculateMessageDigest("abc", "NO-SUCH-DIGEST"));
	}
}
