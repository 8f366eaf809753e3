package br.com.selranix.certisigner.signature;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.PdfCertificationLevelEnum;
import br.com.selranix.certisigner.exceptions.SignerException;

/** Signature.verifyAnySignature (CadesVerifier) on signatures made through CryptoProcess's own signing entry points. */
class VerifyAnySignatureTest {

	@TempDir
	static Path dir;
	static Certificate person, company, untrusted;
	static String textPath, xmlPath;

	@BeforeAll
	static void start() throws Exception {
		TestFixture.start();
		person = TestFixture.certificate(TestFixture.PERSON);
		company = TestFixture.certificate(TestFixture.COMPANY);
		untrusted = TestFixture.certificate(TestFixture.UNTRUSTED);
		textPath = write("doc.txt", "documento de teste");
		xmlPath = write("doc.xml", "<doc><a>1</a></doc>");
	}

	static String write(String name, String content) throws Exception {
		// The content is written as UTF-8, and the method returns the path as a string.
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toString();
	}

	static String pdf() throws Exception {
		File f = dir.resolve("doc.pdf").toFile();
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		d.add(new Paragraph("Contrato"));
		// The PDF file is complete only after close().
		d.close();
		return f.getPath();
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Path.of(path));
	}

	/** Signs with the format's CryptoProcess constant; returns { signature path, original path, signer CN }. */
	static String[] sign(String format) throws Exception {
		// cn is the signer common name that verification must report: name and CPF joined by ':'.
		// The tax document replaces it with the company's name and CNPJ.
		String out = dir.resolve("signed-" + format).toString(), cn = TestFixture.PERSON_NAME + ":" + TestFixture.CPF;
		ResultSignatureGeneration r;
		// original follows the unsigned file that each format signed. The XML and PDF branches
		// reassign it inside the call.
		String original = textPath;
		switch (format) {
		case "CMS" -> r = CryptoProcess.CMS_Attached.signDocument(person, textPath, out + ".p7s");
		case "CAdES" -> r = CryptoProcess.CAdES_Attached_AD_RB.signDocument(person, textPath, out + ".p7s");
		case "XMLDSig" -> r = CryptoProcess.XmlDSig_Enveloped.signDocument(person, original = xmlPath, out + ".xml");
		case "XAdES" -> r = CryptoProcess.XAdES_Enveloped_AD_RB.signDocument(person, original = xmlPath, out + ".xml");
		case "TaxDocument" -> {
			// The issuer CNPJ is the signing company's own, because the tax rules refuse a
			// document from another issuer.
			original = write("nfe.xml", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe35260111222333000181550010000000011000000019\" versao=\"4.00\">"
					+ "<ide><dhEmi>2026-01-02T10:00:00-03:00</dhEmi></ide><emit><CNPJ>" + TestFixture.CNPJ + "</CNPJ></emit></infNFe></NFe>");
			r = CryptoProcess.TaxDocument.signDocument(company, original, out + ".xml");
			cn = TestFixture.COMPANY_NAME + ":" + TestFixture.CNPJ;
		}
		// Any other value, here "PDF", falls through to PDF_SigQ.
		default -> r = CryptoProcess.PDF_SigQ.signDocument(person, original = pdf(), out + ".pdf", PdfCertificationLevelEnum.NOT_CERTIFIED, "Teste",
				"São Paulo", false);
		}
		// The message is a lambda, so r.getError() is read only when the assertion fails.
		assertTrue(r.isValid(), () -> format + " signing failed: " + r.getError());
		return new String[] { r.getProcessedFilePath(), original, cn };
	}

	static void assertValid(ResultSignatureValidation r, String cn, String form) {
		assertTrue(r.isValid(), () -> form + ": " + r.getError() + " " + r.getDetails());
		// Only the first detail's signer is checked.
		assertEquals(cn, r.getDetails().get(0).getSignerCertificate().getSubjectCommonName(), form);
	}

	@ParameterizedTest
	@ValueSource(strings = { "CMS", "CAdES", "XMLDSig", "XAdES", "TaxDocument", "PDF" })
	void verifyAnySignatureFindsTheFormat(String format) throws Exception {
		String[] s = sign(format);
		// Each call below goes through a constant of a different format than the signature's.
		// verifyAnySignature has to find the format from the file itself.
		ResultSignatureValidation byPath = CryptoProcess.CMS_Attached.verifyAnySignature(s[0]);
		assertValid(byPath, s[2], "path");
		// A policy id shows the signature was read as CAdES or XAdES and not as plain CMS or
		// XMLDSig.
		if (format.endsWith("AdES"))
			assertNotNull(byPath.getDetails().get(0).getPolicyId(), "not verified as " + format);
		assertValid(CryptoProcess.XmlDSig_Enveloped.verifyAnySignature(read(s[0])), s[2], "bytes");
		// Passing the original is accepted even for attached, enveloped and PDF signatures.
		assertValid(CryptoProcess.PDF_SigQ.verifyAnySignature(s[0], s[1]), s[2], "path and original");
		assertValid(CryptoProcess.TaxDocument.verifyAnySignature(read(s[0]), read(s[1])), s[2], "bytes and original");
	}

	@Test
	void detachedCmsNeedsItsOriginal() throws Exception {
		String sig = CryptoProcess.CMS_Detached.signDocument(person, textPath, dir.resolve("detached.p7s").toString()).getProcessedFilePath();
		String cn = TestFixture.PERSON_NAME + ":" + TestFixture.CPF, other = write("other.txt", "outro documento");
		// A signature made with CMS_Detached also verifies through CAdES_Detached_AD_RB, as long
		// as its original is given.
		assertValid(CryptoProcess.CAdES_Detached_AD_RB.verifyAnySignature(sig, textPath), cn, "path and original");
		assertValid(CryptoProcess.CMS_Detached.verifyAnySignature(read(sig), read(textPath)), cn, "bytes and original");
		// A wrong original throws instead of giving an invalid result. So does verifying the
		// detached signature with no original at all.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Detached.verifyAnySignature(sig, other));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Detached.verifyAnySignature(read(sig), read(other)));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Detached.verifyAnySignature(read(sig)));
	}

	@Test
	void untrustedTamperedAndNonSignaturesAreRefused() throws Exception {
		String cms = CryptoProcess.CMS_Attached.signDocument(untrusted, textPath, dir.resolve("untrusted.p7s").toString()).getProcessedFilePath();
		// A signer outside the SIGNATURE store gives an invalid result, not an exception.
		assertFalse(CryptoProcess.CMS_Attached.verifyAnySignature(cms).isValid(), "CMS by a signer outside the SIGNATURE store accepted");
		String x = CryptoProcess.XmlDSig_Enveloped.signDocument(untrusted, xmlPath, dir.resolve("untrusted.xml").toString()).getProcessedFilePath();
		assertFalse(CryptoProcess.CMS_Attached.verifyAnySignature(read(x)).isValid(), "XMLDSig by a signer outside the SIGNATURE store accepted");

		String signed = new String(read(CryptoProcess.XmlDSig_Enveloped.signDocument(person, xmlPath, dir.resolve("tampered.xml").toString())
				.getProcessedFilePath()), StandardCharsets.UTF_8);
		String tampered = write("tampered.xml", signed.replace("<a>1</a>", "<a>2</a>"));
		assertFalse(CryptoProcess.CMS_Attached.verifyAnySignature(tampered).isValid());

		// A file that holds no signature throws, whether it is passed as a path or as bytes.
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.verifyAnySignature(textPath));
		assertThrows(SignerException.class, () -> CryptoProcess.CMS_Attached.verifyAnySignature(read(textPath)));
	}
}
