package br.com.selranix.certisigner.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.NoContentInsideCMSException;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.PfxFileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;

/** CMS (PKCS#7) signing, co-signing, joining, verifying, timestamping, extracting and two-step signing through CryptoProcess. */
class CmsJobsTest {

	/** The validator's own message for a signature that does not match its content. */
	static final String INVALID_SIGNATURE = "Assinatura digital inválida";

	static Certificate person, company;

	/**
	 * The folder is new for each test, so the fixed names such as doc.txt never collide.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// This must run before certificate(), which reads the fixture's PKCS#12 files.
		TestFixture.start();
		person = certificate(TestFixture.PERSON.p12);
		company = certificate(TestFixture.COMPANY.p12);
	}

	/** The first certificate with a key of a PKCS#12, as a calling program gets it. */
	static Certificate certificate(java.io.File p12) throws SignerException {
		PfxFileCertificateSignerInterface repo = (PfxFileCertificateSignerInterface) RepositoryServiceFactory
				.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, p12.getPath(), TestFixture.PASSWORD);
		return repo.getCertificatesWithPrivateKey(false).getCertificate(0);
	}

	Path file(String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	static String signer(ResultSignatureGeneration r) {
		return r.getDetails().get(0).getSignerCertificate().getSubjectCommonName();
	}

	/** Valid, with one valid detail per expected signer, in order. */
	static void assertValid(ResultSignatureValidation r, Certificate... signers) {
		assertTrue(r.isValid(), String.valueOf(r.getError()));
		assertEquals(signers.length, r.getDetails().size());
		for (int i = 0; i < signers.length; i++) {
			assertTrue(r.getDetails().get(i).isValid());
			// The detail reports the serial as a hexadecimal string, so it is parsed in base 16
			// before comparing with the certificate's BigInteger. For example, "1a" reads as 26.
			assertEquals(signers[i].getCertificate().getSerialNumber(), new BigInteger(r.getDetails().get(i).getSignerCertificate().getSerialNumber(), 16));
		}
	}

	static void assertInvalidSignature(ResultSignatureValidation r) {
		assertFalse(r.isValid());
		// The message must match exactly, so a change to the validator's text breaks these tests.
		assertEquals(INVALID_SIGNATURE, r.getError().getMessage());
	}

	@Test
	void signsAFileAndAFolderAttachedAndDetached() throws Exception {
		Path doc = file("doc.txt", "contrato");
		ResultSignatureGeneration r = CryptoProcess.CMS_Attached.signDocument(person, doc.toString());
		assertTrue(r.isValid());
		// With no output path, the signature goes next to the input as its path plus ".p7s".
		assertEquals(doc + ".p7s", r.getProcessedFilePath());
		assertEquals(TestFixture.PERSON_NAME + ":" + TestFixture.CPF, signer(r));
		assertFalse(CryptoProcess.CMS_Attached.isDetached(r.getProcessedFilePath()));

		Path out = Files.createDirectory(dir.resolve("out"));
		r = CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), out.toString());
		// Given a folder, the output is that folder plus the input's name plus ".p7s".
		assertEquals(out.resolve("doc.txt.p7s").toString(), r.getProcessedFilePath());
		assertEquals(SignatureLocation.DETACHED, r.getSignatureLocation());
		assertTrue(CryptoProcess.CMS_Detached.isDetached(r.getProcessedFilePath()));

		Path in = Files.createDirectory(dir.resolve("in"));
		Files.writeString(in.resolve("a.txt"), "A");
		Files.writeString(in.resolve("b.txt"), "B");
		// The subfolder is skipped, so only the two files give results.
		Files.createDirectory(in.resolve("sub"));
		Path signed = Files.createDirectory(dir.resolve("signed"));
		ResultSignatureGeneration[] all = CryptoProcess.CMS_Attached.signMultipleDocuments(person, in.toString(), signed.toString());
		assertEquals(2, all.length);
		for (String name : new String[] { "a.txt", "b.txt" })
			assertValid(CryptoProcess.CMS_Attached.verifySignature(signed.resolve(name + ".p7s").toString()), person);

		// Without an output folder, the detached signatures are written beside their originals.
		all = CryptoProcess.CMS_Detached.signMultipleDocuments(company, in.toString());
		assertEquals(2, all.length);
		assertValid(CryptoProcess.CMS_Detached.verifySignature(in.resolve("a.txt.p7s").toString(), in.resolve("a.txt").toString()), company);
	}

	@Test
	void coSignsAttachedAndDetached() throws Exception {
		Path doc = file("doc.txt", "contrato");
		Path detached = Files.createDirectory(dir.resolve("detached")), co = Files.createDirectory(dir.resolve("co"));
		String p7s = CryptoProcess.CMS_Attached.signDocument(person, doc.toString()).getProcessedFilePath();
		ResultSignatureGeneration r = CryptoProcess.CMS_Attached.coSignDocument(company, p7s, co.resolve("co.p7s").toString());
		assertEquals(TestFixture.COMPANY_NAME + ":" + TestFixture.CNPJ, signer(r));
		assertValid(CryptoProcess.CMS_Attached.verifySignature(r.getProcessedFilePath()), person, company);

		CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), detached.toString());
		r = CryptoProcess.CMS_Detached.coSignDocument(company, doc.toString(), detached.resolve("doc.txt.p7s").toString(), co.toString());
		assertTrue(r.isValid());
		assertTrue(CryptoProcess.CMS_Detached.isDetached(r.getProcessedFilePath()));
		assertValid(CryptoProcess.CMS_Detached.verifySignature(r.getProcessedFilePath(), doc.toString()), person, company);

		// Folders: every .p7s is co-signed (attached); detached ones are paired with their original by name.
		ResultSignatureGeneration[] all = CryptoProcess.CMS_Attached.coSignMultipleDocuments(company, dir.toString(), co.toString());
		// Only the folder's own top-level .p7s is taken and subfolders are not searched, so the
		// one result is doc.txt.p7s, written as its name plus ".p7s".
		assertEquals(1, all.length);
		assertValid(CryptoProcess.CMS_Attached.verifySignature(co.resolve("doc.txt.p7s.p7s").toString()), person, company);
		// The folder holds only doc.txt, whose name pairs it with detached/doc.txt.p7s.
		Path originals = Files.createDirectory(dir.resolve("originals"));
		Files.copy(doc, originals.resolve("doc.txt"));
		all = CryptoProcess.CMS_Detached.coSignMultipleDocuments(company, originals.toString(), detached.toString(), originals.toString());
		assertEquals(1, all.length);
		assertValid(CryptoProcess.CMS_Detached.verifySignature(all[0].getProcessedFilePath(), doc.toString()), person, company);
	}

	@Test
	void joinsParallelSignatures() throws Exception {
		Path doc = file("doc.txt", "contrato");
		String a = dir.resolve("a.p7s").toString(), b = dir.resolve("b.p7s").toString(), joined = dir.resolve("joined.p7s").toString();
		// Both signatures cover the same document; joining signatures over different contents is
		// refused.
		CryptoProcess.CMS_Attached.signDocument(person, doc.toString(), a);
		CryptoProcess.CMS_Attached.signDocument(company, doc.toString(), b);
		assertTrue(CryptoProcess.CMS_Attached.joinSignatureFiles(new String[] { a, b }, joined, SignatureLocation.ATTACHED).isValid());
		assertValid(CryptoProcess.CMS_Attached.verifySignature(joined), person, company);

		// This overwrites a and b with detached signatures of the same document.
		CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), a);
		CryptoProcess.CMS_Detached.signDocument(company, doc.toString(), b);
		// Detached signatures carry no content, so the original is passed to the join.
		assertTrue(CryptoProcess.CMS_Detached.joinSignatureFiles(doc.toString(), new String[] { a, b }, joined, SignatureLocation.DETACHED).isValid());
		assertTrue(CryptoProcess.CMS_Detached.isDetached(joined));
		assertValid(CryptoProcess.CMS_Detached.verifySignature(joined, doc.toString()), person, company);
	}

	@Test
	void verifiesInPathAndByteFormsAndTamperingFails() throws Exception {
		Path doc = file("doc.txt", "contrato original");
		String attached = CryptoProcess.CMS_Attached.signDocument(person, doc.toString(), dir.resolve("a.p7s").toString()).getProcessedFilePath();
		String detached = CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), dir.resolve("d.p7s").toString()).getProcessedFilePath();
		byte[] attachedBytes = Files.readAllBytes(Path.of(attached)), detachedBytes = Files.readAllBytes(Path.of(detached));
		assertValid(CryptoProcess.CMS_Attached.verifySignature(attached), person);
		assertValid(CryptoProcess.CMS_Attached.verifySignature(attachedBytes), person);
		assertValid(CryptoProcess.CMS_Detached.verifySignature(detached, doc.toString()), person);
		assertValid(CryptoProcess.CMS_Detached.verifySignature(Files.readAllBytes(doc), detachedBytes), person);
		assertValid(CryptoProcess.CMS_Detached.verifySignature(doc.toString(), detachedBytes), person);

		// ISO-8859-1 maps each byte to exactly one char, so the index found in the string is also
		// the byte offset in the CMS. This works because an attached CMS carries its content in
		// the clear.
		int at = new String(attachedBytes, StandardCharsets.ISO_8859_1).indexOf("original");
		// Turning 'o' into 'O' changes the encapsulated content, so its digest no longer matches
		// the signed attributes. The validator reports this as an invalid signature rather than a
		// parse error.
		attachedBytes[at] = 'O';
		assertInvalidSignature(CryptoProcess.CMS_Attached.verifySignature(attachedBytes));
		Files.writeString(doc, "contrato alterado");
		assertInvalidSignature(CryptoProcess.CMS_Detached.verifySignature(detached, doc.toString()));
		assertInvalidSignature(CryptoProcess.CMS_Detached.verifySignature(Files.readAllBytes(doc), detachedBytes));
	}

	@Test
	void addsASignatureTimeStampFromTheTsa() throws Exception {
		Path doc = file("doc.txt", "contrato");
		String p7s = CryptoProcess.CMS_Attached.signDocument(person, doc.toString()).getProcessedFilePath();
		// Plain signing adds no timestamp; only addTimeStampToken does.
		assertNull(CryptoProcess.CMS_Attached.verifySignature(p7s).getDetails().get(0).getResultTimeStamp());
		ResultSignatureGeneration r = CryptoProcess.CMS_Attached.addTimeStampToken(p7s, dir.resolve("ts.p7s").toString());
		assertTrue(r.isValid());
		ResultSignatureValidation v = CryptoProcess.CMS_Attached.verifySignature(r.getProcessedFilePath());
		assertValid(v, person);
		assertNotNull(v.getDetails().get(0).getResultTimeStamp());

		String detached = CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), dir.resolve("d.p7s").toString()).getProcessedFilePath();
		r = CryptoProcess.CMS_Detached.addTimeStampToken(doc.toString(), detached, dir.resolve("dts.p7s").toString(), SignatureLocation.DETACHED);
		v = CryptoProcess.CMS_Detached.verifySignature(r.getProcessedFilePath(), doc.toString());
		assertValid(v, person);
		assertNotNull(v.getDetails().get(0).getResultTimeStamp());
	}

	@Test
	void extractsTheContentOfAnAttachedCmsOnly() throws Exception {
		Path doc = file("doc.txt", "conteúdo assinado");
		String attached = CryptoProcess.CMS_Attached.signDocument(person, doc.toString(), dir.resolve("a.p7s").toString()).getProcessedFilePath();
		assertArrayEquals(Files.readAllBytes(doc), CryptoProcess.CMS_Attached.extractContentPkcs7(Files.readAllBytes(Path.of(attached))));
		CryptoProcess.CMS_Attached.extractContentPkcs7(attached, dir.resolve("out.txt").toString());
		assertArrayEquals(Files.readAllBytes(doc), Files.readAllBytes(dir.resolve("out.txt")));

		String detached = CryptoProcess.CMS_Detached.signDocument(person, doc.toString(), dir.resolve("d.p7s").toString()).getProcessedFilePath();
		// A detached CMS has no encapsulated content to extract.
		assertThrows(NoContentInsideCMSException.class, () -> CryptoProcess.CMS_Attached.extractContentPkcs7(Files.readAllBytes(Path.of(detached))));
	}

	@Test
	void inspectsACms() throws Exception {
		Path doc = file("doc.txt", "contrato");
		String p7s = CryptoProcess.CMS_Detached.signDocument(person, doc.toString()).getProcessedFilePath();
		assertTrue(CryptoProcess.CMS_Detached.isCms(p7s));
		assertFalse(CryptoProcess.CMS_Detached.isCms(doc.toString()));
		assertTrue(CryptoProcess.CMS_Detached.isDetached(p7s));
		// A file that is not a CMS makes isDetached throw, while isCms only returns false.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Detached.isDetached(doc.toString()));
		// getSigners gives the signers' certificates, in signer order.
		String co = CryptoProcess.CMS_Detached.coSignDocument(company, doc.toString(), p7s, dir.resolve("co.p7s").toString()).getProcessedFilePath();
		X509Certificate[] signers = CryptoProcess.CMS_Detached.getSigners(Files.readAllBytes(Path.of(co)));
		assertEquals(List.of(person.getCertificate().getSerialNumber(), company.getCertificate().getSerialNumber()),
				Arrays.stream(signers).map(X509Certificate::getSerialNumber).collect(Collectors.toList()));
		// For input that is not a CMS, getSigners returns null, not an empty array.
		assertNull(CryptoProcess.CMS_Detached.getSigners(Files.readAllBytes(doc)));
	}

	@Test
	void signsInTwoStepsWithTheKeyElsewhere() throws Exception {
		Path doc = file("doc.txt", "contrato");
		// Both steps get the same time and the same hash, so the attributes complementDocument
		// puts in the CMS are the bytes that were signed outside.
		long time = System.currentTimeMillis();

		// By hash: the package is the DER signed attributes over the document's hash.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(doc));
		byte[] attributes = CryptoProcess.CMS_Detached.generateSignaturePackage(hash, null, time);
		byte[] p7s = CryptoProcess.CMS_Detached.complementDocument(person, doc.toString(), hash, null, time, sign(attributes, TestFixture.PERSON));
		assertValid(CryptoProcess.CMS_Detached.verifySignature(Files.readAllBytes(doc), p7s), person);
		// ... and joined into an existing detached signature file, rewritten in place.
		String existing = CryptoProcess.CMS_Detached.signDocument(company, doc.toString()).getProcessedFilePath();
		// The CMS is passed as Base64; the call returns true and rewrites the existing file in
		// place.
		assertTrue(CryptoProcess.CMS_Detached.complementDocument(existing, doc.toString(), Base64.getEncoder().encodeToString(p7s)));
		assertValid(CryptoProcess.CMS_Detached.verifySignature(existing, doc.toString()), person, company);
		// a previous signature that is no CMS is refused, and the existing file stays in place
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Detached.complementDocument(existing, doc.toString(), "AQI="));
		// The refused call left the file with both earlier signatures.
		assertValid(CryptoProcess.CMS_Detached.verifySignature(existing, doc.toString()), person, company);
		// These are attributes signed with COMPANY's key but placed under person's certificate, so
		// the CMS still builds but fails verification.
		p7s = CryptoProcess.CMS_Detached.complementDocument(person, doc.toString(), hash, null, time, sign(attributes, TestFixture.COMPANY));
		assertInvalidSignature(CryptoProcess.CMS_Detached.verifySignature(Files.readAllBytes(doc), p7s));

		// By certificate only (a .cer, no key): the package is the new signer's signed attributes over the content.
		RepositoryInterface cer = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_FILE_CER, TestFixture.PERSON.cer.getPath());
		// The certificate comes from a .cer, so there is no private key; the signature value comes
		// from sign() below.
		Certificate certificate = new CertificateList(cer, List.of(TestFixture.PERSON.cert)).getCertificate(0);
		byte[] content = Files.readAllBytes(doc);
		// The content is passed to both steps because the attached CMS embeds it.
		attributes = CryptoProcess.CMS_Attached.generateSignaturePackage(certificate, doc.toString(), null, null, time, content);
		String out = dir.resolve("two.p7s").toString();
		ResultSignatureGeneration r = CryptoProcess.CMS_Attached.complementDocument(certificate, doc.toString(), out, null, time,
				sign(attributes, TestFixture.PERSON), content);
		assertTrue(r.isValid());
		assertValid(CryptoProcess.CMS_Attached.verifySignature(out), person);
	}

	static byte[] sign(byte[] data, TestFixture.Entity with) throws Exception {
		// SHA256withRSA hashes the DER attributes itself, so the caller passes the raw package and
		// not a digest.
		java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
		s.initSign(with.key);
		s.update(data);
		return s.sign();
	}

	@Test
	void verifyReportsTheSignersCertificateFaults() throws Exception {
		Path doc = file("doc.txt", "contrato");
		TestFixture.Entity[] signers = { TestFixture.REVOKED, TestFixture.EXPIRED, TestFixture.UNTRUSTED };
		// Each entry pairs with the signer at the same index; startsWith allows detail after the
		// fault text.
		String[] faults = { "Certificate revoked", "Certificate expired", "Chain of trust broken" };
		for (int i = 0; i < signers.length; i++) {
			String p7s = CryptoProcess.CMS_Attached.signDocument(certificate(signers[i].p12), doc.toString(), dir.resolve(i + ".p7s").toString())
					.getProcessedFilePath();
			ResultSignatureValidation r = CryptoProcess.CMS_Attached.verifySignature(p7s);
			assertFalse(r.isValid(), signers[i].name);
			assertTrue(r.getError().getMessage().startsWith(faults[i]), r.getError().getMessage());
		}
	}

	@Test
	void refusesWhatTheJobsCannotDo() throws Exception {
		Path doc = file("doc.txt", "contrato"), other = file("other.txt", "outro");
		String missing = dir.resolve("missing.txt").toString();
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.signDocument(person, missing));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.signMultipleDocuments(person, doc.toString()));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.coSignMultipleDocuments(person, doc.toString()));

		String detached = CryptoProcess.CMS_Detached.signDocument(person, doc.toString()).getProcessedFilePath();
		// A detached CMS needs its original: for verifying and for co-signing as attached.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.verifySignature(detached));
		// Co-signing as attached needs content that the detached file lacks.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.coSignDocument(company, detached));

		String a = CryptoProcess.CMS_Attached.signDocument(person, doc.toString(), dir.resolve("a.p7s").toString()).getProcessedFilePath();
		String b = CryptoProcess.CMS_Attached.signDocument(company, other.toString(), dir.resolve("b.p7s").toString()).getProcessedFilePath();
		String joined = dir.resolve("joined.p7s").toString();
		// The two signatures cover different contents.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.joinSignatureFiles(new String[] { a, b }, joined, SignatureLocation.ATTACHED));
		// A detached signature cannot go into an attached join.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.joinSignatureFiles(new String[] { detached }, joined, SignatureLocation.ATTACHED));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.joinSignatureFiles(new String[] { a }, joined, SignatureLocation.ENVELOPED));
		// None of the refused joins leaves an output file behind.
		assertFalse(Files.exists(Path.of(joined)));
	}
}
