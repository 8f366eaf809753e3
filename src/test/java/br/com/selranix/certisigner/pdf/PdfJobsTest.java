package br.com.selranix.certisigner.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.PdfCertificationLevelEnum;
import br.com.selranix.certisigner.bean.PdfGenerationServiceReturn;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.DetailSignatureInterface;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;

/** PDF jobs through CryptoProcess.PDF_SigQ: signing (one file, a folder, two steps) and verification. */
class PdfJobsTest {

	/**
	 * The accented characters check that the dictionary strings survive toUnicodeString.
	 */
	static final String REASON = "Aprovação do contrato", LOCATION = "São Paulo - SP", CONTACT = "+55 11 5555-0000";

	static Certificate person, company, revoked;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestFixture.start();
		person = TestFixture.certificate(TestFixture.PERSON);
		company = TestFixture.certificate(TestFixture.COMPANY);
		revoked = TestFixture.certificate(TestFixture.REVOKED);
	}


	/** A one-page PDF written with OpenPDF. */
	File pdf(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		d.add(new Paragraph("Contrato " + name));
		d.close();
		return f;
	}

	/** Reads the signed file back: one signature that OpenPDF verifies, the given level and dictionary entries. */
	static PdfPKCS7 assertSigned(String file, int level, String reason, String location, String contact) throws Exception {
		PdfReader reader = new PdfReader(file);
		AcroFields af = reader.getAcroFields();
		assertEquals(1, af.getSignatureNames().size());
		// The levels seen here are 0 for NOT_CERTIFIED, 1 for NO_CHANGES_ALLOWED, 2 for
		// FORM_FILLING and 3 for FORM_FILLING_AND_ANNOTATIONS.
		assertEquals(level, reader.getCertificationLevel());
		PdfDictionary dic = af.getSignatureDictionary(af.getSignatureNames().get(0));
		assertEquals(reason, dic.getAsString(PdfName.REASON).toUnicodeString());
		assertEquals(location, dic.getAsString(PdfName.LOCATION).toUnicodeString());
		assertEquals(contact, dic.getAsString(PdfName.CONTACTINFO).toUnicodeString());
		PdfPKCS7 pk = af.verifySignature(af.getSignatureNames().get(0));
		assertTrue(pk.verify());
		// Every file checked with this helper must be signed by PERSON.
		assertEquals(TestFixture.PERSON.cert, pk.getSigningCertificate());
		return pk;
	}

	@Test
	void signDocumentWithAndWithoutTimestamp() throws Exception {
		File in = pdf("contrato.pdf");
		String dest = dir.resolve("assinado.pdf").toString();
		ResultSignatureGeneration r = CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), dest, PdfCertificationLevelEnum.CERTIFIED_FORM_FILLING, REASON,
				LOCATION, CONTACT, false);
		assertTrue(r.isValid());
		assertEquals(dest, r.getProcessedFilePath());
		assertNull(assertSigned(dest, 2, REASON, LOCATION, CONTACT).getTimeStampToken());

		// No destination: <name>_signed.pdf next to the input; the signature carries the TSA's token over its value
		r = CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), PdfCertificationLevelEnum.CERTIFIED_NO_CHANGES_ALLOWED, REASON, LOCATION, CONTACT, true);
		assertTrue(r.isValid());
		assertEquals(dir.resolve("contrato_signed.pdf").toString(), r.getProcessedFilePath());
		PdfPKCS7 pk = assertSigned(r.getProcessedFilePath(), 1, REASON, LOCATION, CONTACT);
		assertNotNull(pk.getTimeStampToken(), "signature timestamp missing");
		// This checks that the token's imprint matches the hash of the signature value.
		assertTrue(pk.verifyTimestampImprint());
		// The token is issued by the fixture's TSA.
		assertEquals(TestFixture.TSA.cert.getSerialNumber(), pk.getTimeStampToken().getSID().getSerialNumber());

		// The folder holding the input as destination: the input stays, the output takes the default name
		byte[] original = Files.readAllBytes(in.toPath());
		r = CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), dir.toString(), PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false);
		assertEquals(dir.resolve("contrato_signed.pdf").toString(), r.getProcessedFilePath());
		// The input file is left byte for byte as it was.
		assertArrayEquals(original, Files.readAllBytes(in.toPath()));
	}

	@Test
	void signMultipleDocumentsSignsEveryPdfOfTheFolder() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		File out = Files.createDirectories(dir.resolve("out")).toFile();
		pdf("in/a.pdf");
		// The uppercase extension is still taken, and notes.txt is skipped.
		pdf("in/b.PDF");
		Files.writeString(dir.resolve("in/notes.txt"), "not a pdf");
		ResultSignatureGeneration[] r = CryptoProcess.PDF_SigQ.signMultipleDocuments(person, dir.resolve("in").toString(), out.getPath(),
				PdfCertificationLevelEnum.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS, REASON, LOCATION, CONTACT, true);
		assertEquals(2, r.length);
		for (ResultSignatureGeneration g : r) {
			assertTrue(g.isValid());
			assertEquals(out.getPath(), new File(g.getProcessedFilePath()).getParent());
			assertNotNull(assertSigned(g.getProcessedFilePath(), 3, REASON, LOCATION, CONTACT).getTimeStampToken());
		}
		// The output folder holds exactly the two signed PDFs.
		assertEquals(2, out.list().length);
	}

	/** The overloads without a contact keep reason and location in place and take the signer's e-mail as contact. */
	@Test
	void overloadsWithoutContactUseTheCertificateEmail() throws Exception {
		File in = pdf("sem-contato.pdf");
		ResultSignatureGeneration r = CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, false);
		assertSigned(r.getProcessedFilePath(), 0, REASON, LOCATION, TestFixture.PERSON_EMAIL);

		Files.createDirectories(dir.resolve("lote"));
		pdf("lote/c.pdf");
		ResultSignatureGeneration[] rs = CryptoProcess.PDF_SigQ.signMultipleDocuments(person, dir.resolve("lote").toString(), null,
				PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, false);
		assertSigned(rs[0].getProcessedFilePath(), 0, REASON, LOCATION, TestFixture.PERSON_EMAIL);
	}

	@Test
	void twoStepSigningWithAnExternalSignature() throws Exception {
		File in = pdf("externo.pdf");
		String dest = dir.resolve("externo-assinado.pdf").toString();
		PdfGenerationServiceReturn pkg = CryptoProcess.PDF_SigQ.generateSignaturePackage(person, in.getPath(), dest,
				PdfCertificationLevelEnum.CERTIFIED_FORM_FILLING, REASON, LOCATION, CONTACT);

		// The client signs the returned DigestInfo, PKCS#1 encoded (algorithm parameters NULL), with its own key
		assertEquals(DERNull.INSTANCE, DigestInfo.getInstance(pkg.getAttributesToSign()).getAlgorithmId().getParameters());
		// NONEwithRSA applies PKCS#1 padding without hashing, so the bytes signed must already be
		// the full DigestInfo.
		Signature rsa = Signature.getInstance("NONEwithRSA");
		rsa.initSign(TestFixture.PERSON.key);
		rsa.update(pkg.getAttributesToSign());
		// The map key pairs this signature with the session opened by generateSignaturePackage.
		PdfGenerationServiceReturn signed = new PdfGenerationServiceReturn(rsa.sign(), pkg.getMapKey());
		ResultSignatureGeneration r = CryptoProcess.PDF_SigQ.complementDocument(person, in.getPath(), dest, REASON, LOCATION, CONTACT, signed, true);
		assertTrue(r.isValid());
		assertNotNull(assertSigned(dest, 2, REASON, LOCATION, CONTACT).getTimeStampToken());
		assertTrue(CryptoProcess.PDF_SigQ.verifySignature(dest).isValid());

		// The session is gone once used, and an unknown key is refused
		SignerException e = assertThrows(SignerException.class,
				() -> CryptoProcess.PDF_SigQ.complementDocument(person, in.getPath(), dest, REASON, LOCATION, CONTACT, signed, false));
		// A key already used is reported with the same message as an expired session.
		assertTrue(e.getMessage().contains("Exceeded time"), e.getMessage());
	}

	@Test
	void verifySignatureReportsTheSigner() throws Exception {
		File in = pdf("verificar.pdf");
		String signed = CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, true)
				.getProcessedFilePath();
		for (ResultSignatureValidation v : new ResultSignatureValidation[] { CryptoProcess.PDF_SigQ.verifySignature(signed),
				CryptoProcess.PDF_SigQ.verifySignature(Files.readAllBytes(Path.of(signed))) }) {
			assertTrue(v.isValid());
			assertEquals(1, v.getDetails().size());
			DetailSignatureInterface d = v.getDetails().get(0);
			assertTrue(d.isValid());
			assertEquals(TestFixture.CPF, d.getSignerCertificate().getCpf());
			assertEquals(TestFixture.PERSON_NAME + ":" + TestFixture.CPF, d.getSignerCertificate().getSubjectCommonName());
			assertNotNull(d.getResultTimeStamp());
		}
	}

	/** A PDF signed twice reports both signers; a byte changed after signing and a revoked signer are not valid. */
	@Test
	void verifySignatureRules() throws Exception {
		File in = pdf("duas.pdf");
		String once = dir.resolve("uma.pdf").toString(), twice = dir.resolve("duas-assinaturas.pdf").toString();
		CryptoProcess.PDF_SigQ.signDocument(person, in.getPath(), once, PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false);
		// The company signs the already signed file, which adds a second signature.
		CryptoProcess.PDF_SigQ.signDocument(company, once, twice, PdfCertificationLevelEnum.NOT_CERTIFIED, "Ciente", LOCATION, CONTACT, false);
		ResultSignatureValidation v = CryptoProcess.PDF_SigQ.verifySignature(twice);
		assertTrue(v.isValid());
		Set<String> signers = new HashSet<String>();
		for (DetailSignatureInterface d : v.getDetails()) {
			assertTrue(d.isValid());
			signers.add(d.getSignerCertificate().getSubjectCommonName());
		}
		assertEquals(Set.of(TestFixture.PERSON_NAME + ":" + TestFixture.CPF, TestFixture.COMPANY_NAME + ":" + TestFixture.CNPJ), signers);

		// Change one byte inside the signed range (a key of the document information) after signing
		byte[] bytes = Files.readAllBytes(Path.of(once));
		// ISO-8859-1 keeps one char per byte, so the index is a byte offset.
		String text = new String(bytes, "ISO-8859-1");
		int at = text.indexOf("/Producer");
		assertTrue(at > 0);
		// This turns the 'P' of "/Producer" into 'p'. The byte lies inside the signed range, and
		// the length stays the same, so the byte offsets still hold.
		bytes[at + 1] = 'p';
		v = CryptoProcess.PDF_SigQ.verifySignature(bytes);
		assertFalse(v.isValid());
		assertFalse(v.getDetails().get(0).isValid());

		// Signing with a revoked certificate succeeds; only verification rejects it.
		String bad = CryptoProcess.PDF_SigQ.signDocument(revoked, in.getPath(), PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false)
				.getProcessedFilePath();
		assertFalse(CryptoProcess.PDF_SigQ.verifySignature(bad).isValid());
	}

	@Test
	void errorPaths() throws Exception {
		String missing = dir.resolve("nao-existe.pdf").toString();
		assertThrows(SignerException.class,
				() -> CryptoProcess.PDF_SigQ.signDocument(person, missing, PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false));
		assertThrows(SignerException.class, () -> CryptoProcess.PDF_SigQ.verifySignature(missing));
		String notDir = pdf("arquivo.pdf").getPath();
		// The input is a file, not a folder.
		assertThrows(SignerException.class, () -> CryptoProcess.PDF_SigQ.signMultipleDocuments(person, notDir, null,
				PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false));
		// The output is a file, not a folder.
		assertThrows(SignerException.class, () -> CryptoProcess.PDF_SigQ.signMultipleDocuments(person, dir.toString(), notDir,
				PdfCertificationLevelEnum.NOT_CERTIFIED, REASON, LOCATION, CONTACT, false));
		// This three-argument overload is not supported for PDF.
		assertThrows(UnsupportedOperationException.class, () -> CryptoProcess.PDF_SigQ.signDocument(person, notDir, null));
	}
}
