package br.com.selranix.certisigner.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.DetailCryptoDecrypt;
import br.com.selranix.certisigner.signature.DetailCryptoEncrypt;
import br.com.selranix.certisigner.signature.ResultCryptoDecrypt;
import br.com.selranix.certisigner.signature.ResultCryptoEncrypt;

/**
 * Encryption for recipients, listing them and decrypting through CryptoProcess.Cryptography. With keyUsageEnforce (the
 * fixture's setting) encryption needs keyEncipherment and dataEncipherment, decryption dataEncipherment: the fixture's
 * signing certificates have no dataEncipherment, so the recipients here are made at run time, issued by its CA.
 */
class EncryptionJobsTest {

	static File ana, bia;
	static Certificate anaCert, biaCert;

	@TempDir
	static Path keys;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestFixture.start();
		ana = recipient("ana");
		bia = recipient("bia");
		anaCert = repository(ana).getCertificatesWithPrivateKey(false).getCertificate(0);
		biaCert = repository(bia).getCertificatesWithPrivateKey(false).getCertificate(0);
	}

	static RepositoryInterface repository(File p12) throws Exception {
		return RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, p12.getPath(), TestFixture.PASSWORD);
	}

	/** A PKCS#12 with an encryption certificate (keyEncipherment, dataEncipherment) issued by the fixture's CA. */
	static File recipient(String name) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		long now = System.currentTimeMillis();
		// The shift leaves the low 8 bits for a byte of the name's hash, so two recipients made in
		// the same millisecond still differ unless those bytes collide. For example, now = 1000
		// with hash byte 0x2a gives 256042.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(TestFixture.CA.cert, BigInteger.valueOf(now).shiftLeft(8).add(BigInteger.valueOf(name.hashCode() & 0xff)),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Principal("CN=" + name + ", OU=Testes, O=ICP-Brasil, C=BR"), k.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		// The CRL location is under the fixture's base URL, next to its CA's list.
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, TestFixture.BASE_URL + "crl/ac-teste.crl"))), null, null) }));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestFixture.CA.key)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store to fill.
		ks.load(null, null);
		// The chain is stored leaf first, then the CA, then the root, under the PKCS#12 password.
		ks.setKeyEntry(name, k.getPrivate(), TestFixture.PASSWORD.toCharArray(), new X509Certificate[] { cert, TestFixture.CA.cert, TestFixture.ROOT.cert });
		File f = keys.resolve(name + ".p12").toFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, TestFixture.PASSWORD.toCharArray());
		}
		return f;
	}

	@Test
	void encryptsForOneAndForTwoRecipientsWhoDecryptIt() throws Exception {
		Path secret = Files.write(dir.resolve("secret.txt"), "segredo de estado".getBytes(StandardCharsets.UTF_8));
		ResultCryptoEncrypt one = CryptoProcess.Cryptography.encryptDocument(new Certificate[] { anaCert }, secret.toString());
		assertTrue(one.isValid(), String.valueOf(one.getError()));
		assertEquals(secret + "..p7c", one.getProcessedFilePath());
		ResultCryptoDecrypt r = CryptoProcess.Cryptography.decryptDocument(repository(ana), one.getProcessedFilePath());
		assertTrue(r.isValid(), String.valueOf(r.getError()));
		assertArrayEquals(Files.readAllBytes(secret), Files.readAllBytes(Path.of(r.getProcessedFilePath())));

		String both = dir.resolve("both.p7c").toString();
		assertTrue(CryptoProcess.Cryptography.encryptDocument(new Certificate[] { anaCert, biaCert }, secret.toString(), both).isValid());
		ResultCryptoDecrypt listed = CryptoProcess.Cryptography.listAddressees(both);
		assertEquals(List.of(anaCert.getCertificate(), biaCert.getCertificate()), listed.getDetails().stream()
				.map(d -> ((DetailCryptoDecrypt) d).getAddressesCertificates().get(0).getCertificate().getCertificate()).collect(Collectors.toList()));
		for (File p12 : new File[] { ana, bia }) {
			File out = dir.resolve(p12.getName() + ".txt").toFile();
			r = CryptoProcess.Cryptography.decryptDocument(repository(p12), both, out.getPath());
			assertTrue(r.isValid(), String.valueOf(r.getError()));
			assertArrayEquals(Files.readAllBytes(secret), Files.readAllBytes(out.toPath()));
		}

		// Someone else's repository has no key for it.
		File out = dir.resolve("person.txt").toFile();
		// PERSON's repository has keys, but none of them is a recipient of this file.
		r = CryptoProcess.Cryptography.decryptDocument(repository(TestFixture.PERSON.p12), both, out.getPath());
		assertFalse(r.isValid());
		assertEquals("No private key able to decrypt the document was found", r.getError().getMessage());
		// A failed decryption writes no output file.
		assertFalse(out.exists());
	}

	@Test
	void encryptionSkipsRecipientsNotQualifiedForIt() throws Exception {
		Path secret = Files.write(dir.resolve("secret.txt"), "segredo".getBytes(StandardCharsets.UTF_8));
		Certificate person = repository(TestFixture.PERSON.p12).getCertificatesWithPrivateKey(false).getCertificate(0);

		// No dataEncipherment: refused alone; left out beside a qualified recipient.
		ResultCryptoEncrypt r = CryptoProcess.Cryptography.encryptDocument(new Certificate[] { person }, secret.toString(), dir.toString());
		assertFalse(r.isValid());
		// A refused encryption leaves nothing at the returned path.
		assertFalse(new File(r.getProcessedFilePath()).exists());
		QualificationCertificate refused = ((DetailCryptoEncrypt) r.getDetails().get(0)).getDisqualifiedCertificates().get(0);
		assertEquals("Key usage dataEncipherment not allowed by the certificate", refused.getCertificateErrors()[0].getMessage());

		// Only anaCert qualifies, so the file lists her as its single recipient.
		r = CryptoProcess.Cryptography.encryptDocument(new Certificate[] { person, anaCert }, secret.toString(), dir.toString());
		assertTrue(r.isValid());
		DetailCryptoEncrypt detail = (DetailCryptoEncrypt) r.getDetails().get(0);
		assertEquals(1, detail.getQualifiedCertificates().size());
		assertEquals(1, detail.getDisqualifiedCertificates().size());
		ResultCryptoDecrypt listed = CryptoProcess.Cryptography.listAddressees(r.getProcessedFilePath());
		assertEquals(1, listed.getDetails().size());
		assertEquals(anaCert.getCertificate(), ((DetailCryptoDecrypt) listed.getDetails().get(0)).getAddressesCertificates().get(0).getCertificate().getCertificate());
	}
}
