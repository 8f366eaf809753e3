package br.com.selranix.certisigner.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.TestPolicies;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.DetailSignatureInterface;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;
import br.com.selranix.certisigner.signature.XmlDSig;
import br.com.selranix.certisigner.util.DateUtil;

/** XMLDSig, XAdES and tax-document jobs, through CryptoProcess.XmlDSig_*, XAdES_* and TaxDocument. */
class XmlJobsTest {

	/**
	 * The a element carries an Id attribute. Replacing "Id=" with "id=" gives a document with
	 * none.
	 */
	private static final String CONTENT = "<doc><a Id=\"x1\">1</a></doc>";
	private static final String PERSON_CN = TestFixture.PERSON_NAME + ":" + TestFixture.CPF;
	/**
	 * The order runs from AD-RB to AD-RA and must match UNSIGNED and TestPolicies.LEVELS index by
	 * index.
	 */
	private static final XmlDSig[] POLICY_LEVELS = { CryptoProcess.XAdES_Enveloped_AD_RB, CryptoProcess.XAdES_Enveloped_AD_RT,
			CryptoProcess.XAdES_Enveloped_AD_RV, CryptoProcess.XAdES_Enveloped_AD_RC, CryptoProcess.XAdES_Enveloped_AD_RA };
	/** Unsigned properties the signer writes at each level (the code makes no SigAndRefsTimeStamp). */
	private static final String[][] UNSIGNED = { {}, { "SignatureTimeStamp" }, { "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs" },
			{ "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues", "RevocationValues" },
			{ "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues", "RevocationValues", "ArchiveTimeStamp" } };
	/**
	 * The archive level lists every property, and each level's list begins with the previous
	 * one's. So assertUnsigned checks every name at every level.
	 */
	private static final String[] ALL_UNSIGNED = UNSIGNED[4];

	private static Certificate person, company;

	@TempDir
	Path tmp;

	@BeforeAll
	static void start() throws Exception {
		TestFixture.start();
		person = TestFixture.certificate(TestFixture.PERSON);
		company = TestFixture.certificate(TestFixture.COMPANY);
	}

	@Test
	void xmlDSigSignsVerifiesAndExtractsInEachForm() throws Exception {
		String doc = write("doc.xml", CONTENT);
		XmlDSig[] forms = { CryptoProcess.XmlDSig_Detached, CryptoProcess.XmlDSig_Enveloped, CryptoProcess.XmlDSig_Enveloping };
		for (XmlDSig form : forms) {
			// The location goes into the file name so the three forms do not overwrite each other.
			String signed = sign(form, person, doc, "xmldsig-" + form.getSignatureLocation());
			assertValid(form.verifySignature(signed), PERSON_CN);
			assertValid(form.verifySignature(read(signed)), PERSON_CN);
			if (form == CryptoProcess.XmlDSig_Detached)
				assertThrows(SignerException.class, () -> form.extractContent(read(signed)), "a detached signature holds no content");
			else
				assertTrue(new String(form.extractContent(read(signed)), StandardCharsets.UTF_8).endsWith(CONTENT), form.getSignatureLocation().name());
		}
		// the folder holding the original as destination: the original stays, the signature takes its name plus .xml
		for (XmlDSig form : new XmlDSig[] { CryptoProcess.XmlDSig_Enveloped, CryptoProcess.XAdES_Enveloped }) {
			String own = write("own.xml", CONTENT);
			// Signing into the original's own folder gives the original's path plus ".xml", e.g.
			// own.xml → own.xml.xml.
			assertEquals(own + ".xml", form.signDocument(person, own, tmp.toString()).getProcessedFilePath());
			assertEquals(CONTENT, Files.readString(Path.of(own)));
		}
	}

	@Test
	void xmlDSigRefusesChangedContentAndOtherInput() throws Exception {
		String doc = write("doc.xml", CONTENT);
		for (XmlDSig form : new XmlDSig[] { CryptoProcess.XmlDSig_Enveloped, CryptoProcess.XmlDSig_Enveloping }) {
			String changed = change(sign(form, person, doc, "changed-" + form.getSignatureLocation()), ">1<", ">2<");
			assertFalse(form.verifySignature(changed).isValid(), form.getSignatureLocation() + ": a changed element was accepted");
		}
		String detached = sign(CryptoProcess.XmlDSig_Detached, person, doc, "detached");
		// The detached signature points at the file, so changing the file after signing has to
		// break verification.
		Files.writeString(Path.of(doc), CONTENT.replace(">1<", ">2<"));
		assertFalse(CryptoProcess.XmlDSig_Detached.verifySignature(detached).isValid(), "a changed detached document was accepted");

		// an enveloped document cannot be signed twice; XAdES is not verified as plain XMLDSig, nor XMLDSig as XAdES
		String enveloped = sign(CryptoProcess.XmlDSig_Enveloped, person, write("again.xml", CONTENT), "enveloped");
		assertThrows(SignerException.class, () -> CryptoProcess.XmlDSig_Enveloped.signDocument(person, enveloped, tmp.resolve("twice.xml").toString()));
		String xades = sign(CryptoProcess.XAdES_Enveloped, person, write("x.xml", CONTENT), "xades");
		assertThrows(SignerException.class, () -> CryptoProcess.XmlDSig_Enveloped.verifySignature(xades));
		assertThrows(SignerException.class, () -> CryptoProcess.XAdES_Enveloped.verifySignature(enveloped));
		// An XML file without any signature throws rather than giving an invalid result.
		assertThrows(SignerException.class, () -> CryptoProcess.XmlDSig_Enveloped.verifySignature(write("plain.xml", CONTENT)));
	}

	@Test
	void xadesBesSignsAndVerifiesInEachForm() throws Exception {
		String doc = write("doc.xml", CONTENT);
		// a path relative to the working directory is signed as well (detached references the file by URI)
		String relative = Path.of("").toAbsolutePath().relativize(Path.of(doc)).toString();
		XmlDSig[] forms = { CryptoProcess.XAdES_Detached, CryptoProcess.XAdES_Enveloped, CryptoProcess.XAdES_Enveloping };
		for (XmlDSig form : forms) {
			// Only the detached form is given the relative path.
			String signed = sign(form, person, form == CryptoProcess.XAdES_Detached ? relative : doc, "bes-" + form.getSignatureLocation());
			assertUnsigned(signed, 0);
			assertFalse(Files.readString(Path.of(signed)).contains("SignaturePolicyIdentifier"), "BES names no policy");
			DetailSignatureInterface d = assertValid(form.verifySignature(signed), PERSON_CN);
			assertNull(d.getPolicyId());
			// A signing time is required even though no policy is named.
			assertNotNull(d.getSigningTime());
			assertValid(form.verifySignature(read(signed)), PERSON_CN);
		}
		// an enveloped document whose root has an Id is referenced by it
		String signedWithRootId = sign(CryptoProcess.XAdES_Enveloped, person, write("nota.xml", "<nota Id=\"N-1\"><a>1</a></nota>"), "bes-root-id");
		assertValid(CryptoProcess.XAdES_Enveloped.verifySignature(signedWithRootId), PERSON_CN);
		// detached content from a web address; only detached signatures take one
		String web = TestFixture.BASE_URL + "LPAv2.xml";
		// The destination is a folder; the signed file's path is what the result reports.
		ResultSignatureGeneration r = CryptoProcess.XAdES_Detached.signDocument(person, web, tmp.toString());
		assertTrue(r.isValid(), () -> "web: " + r.getError());
		// Verification reports the web address as the original path.
		assertEquals(web, CryptoProcess.XAdES_Detached.verifySignature(r.getProcessedFilePath()).getOriginalFilePath());
		assertValid(CryptoProcess.XAdES_Detached.verifySignature(r.getProcessedFilePath()), PERSON_CN);
		assertThrows(SignerException.class, () -> CryptoProcess.XAdES_Enveloped.signDocument(person, web, tmp.toString()));
		assertThrows(SignerException.class, () -> CryptoProcess.XmlDSig_Enveloping.signDocument(person, web, tmp.toString()));
		// xades4j writes a SigningTime without fraction when its milliseconds are 0
		assertEquals(1767348000000L, DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSSZ("2026-01-02T10:00:00Z").getTime());
	}

	@Test
	void xadesUnderEachPolicyLevelCarriesAndVerifiesWhatThePolicyAsks() throws Exception {
		String doc = write("doc.xml", CONTENT);
		// The level index drives POLICY_LEVELS, UNSIGNED, TestPolicies.LEVELS and xadesOid
		// together.
		for (int level = 0; level < POLICY_LEVELS.length; level++) {
			String signed = sign(POLICY_LEVELS[level], person, doc, "level-" + TestPolicies.LEVELS[level]);
			assertUnsigned(signed, level);
			DetailSignatureInterface d = assertValid(POLICY_LEVELS[level].verifySignature(signed), PERSON_CN);
			assertEquals(TestPolicies.xadesOid(level), d.getPolicyId());
			// Every level above AD-RB must carry a signature timestamp.
			assertEquals(level > 0, d.getResultTimeStamp() != null, "signature timestamp of level " + TestPolicies.LEVELS[level]);
		}
		// the other forms at the archive level, and at the basic level
		XmlDSig[] others = { CryptoProcess.XAdES_Detached_AD_RA, CryptoProcess.XAdES_Enveloping_AD_RA, CryptoProcess.XAdES_Detached_AD_RB,
				CryptoProcess.XAdES_Enveloping_AD_RB };
		for (int i = 0; i < others.length; i++) {
			String signed = sign(others[i], person, doc, "other-" + i);
			// The first two entries are archive level (index 4), and the last two are basic (index
			// 0).
			assertUnsigned(signed, i < 2 ? 4 : 0);
			assertValid(others[i].verifySignature(read(signed)), PERSON_CN);
		}
	}

	@Test
	void xadesRefusesChangedDocumentsAndArchiveEvidence() throws Exception {
		String doc = write("doc.xml", CONTENT);
		// change writes a "changed-" copy, so the signed file itself stays intact.
		String bes = change(sign(CryptoProcess.XAdES_Enveloped, person, doc, "bes"), ">1<", ">2<");
		assertFalse(CryptoProcess.XAdES_Enveloped.verifySignature(bes).isValid(), "a changed BES document was accepted");
		String enveloping = change(sign(CryptoProcess.XAdES_Enveloping_AD_RT, person, doc, "rt"), ">1<", ">2<");
		assertFalse(CryptoProcess.XAdES_Enveloping_AD_RT.verifySignature(enveloping).isValid(), "a changed enveloping document was accepted");

		// a signer outside the SIGNATURE store
		String untrusted = sign(CryptoProcess.XAdES_Enveloped, TestFixture.certificate(TestFixture.UNTRUSTED), doc, "untrusted");
		assertFalse(CryptoProcess.XAdES_Enveloped.verifySignature(untrusted).isValid(), "a signer outside the trusted store was accepted");

		String ra = sign(CryptoProcess.XAdES_Detached_AD_RA, person, doc, "ra");
		String original = Files.readString(Path.of(ra));
		// the archive timestamp covers the validation data: dropping the certificate values breaks it
		String noValues = write("no-values.xml", original.replaceAll("(?s)<xades:CertificateValues>.*?</xades:CertificateValues>", ""));
		// This checks that the pattern matched, since otherwise the unchanged file would be
		// verified.
		assertFalse(original.equals(Files.readString(Path.of(noValues))));
		assertRefused(CryptoProcess.XAdES_Detached_AD_RA.verifySignature(noValues), "não é do conteúdo original");
		// AD-RA without its archive timestamp
		String noArchive = write("no-archive.xml", original.replaceAll("(?s)<ArchiveTimeStamp .*?</ArchiveTimeStamp>", ""));
		assertFalse(original.equals(Files.readString(Path.of(noArchive))));
		assertRefused(CryptoProcess.XAdES_Detached_AD_RA.verifySignature(noArchive), "Archive Timestamp not found");
		// the detached original changed
		Files.writeString(Path.of(doc), CONTENT.replace(">1<", ">2<"));
		assertFalse(CryptoProcess.XAdES_Detached_AD_RA.verifySignature(ra).isValid(), "a changed detached document was accepted");
	}

	@Test
	void taxDocumentSignedByTheIssuingCompanyVerifies() throws Exception {
		String signed = sign(CryptoProcess.TaxDocument, company, write("nfe.xml", nfe(TestFixture.CNPJ)), "nfe-signed");
		ResultSignatureValidation r = CryptoProcess.TaxDocument.verifySignature(signed);
		String cn = TestFixture.COMPANY_NAME + ":" + TestFixture.CNPJ;
		DetailSignatureInterface d = assertValid(r, cn);
		// The Id of infNFe is reported as the tax document id.
		assertEquals("NFe35260111222333000181550010000000011000000019", d.getTaxDocumentId());
		// Changing versao alters the signed infNFe element, which must break the signature.
		assertFalse(CryptoProcess.TaxDocument.verifySignature(change(signed, "4.00", "3.10")).isValid(), "a changed tax document was accepted");
		// from bytes, the tax rules run as well
		assertEquals(d.getTaxDocumentId(), assertValid(CryptoProcess.TaxDocument.verifySignature(read(signed)), cn).getTaxDocumentId());
	}

	@Test
	void taxDocumentRulesRefuseTheWrongIssuerOrCertificate() throws Exception {
		// another branch of the same company (same first 8 digits) may sign
		assertTrue(CryptoProcess.TaxDocument.signDocument(company, write("branch.xml", nfe("11222333000262")), tmp.resolve("branch-signed.xml").toString())
				.isValid());
		SignerException e = assertThrows(SignerException.class,
				() -> CryptoProcess.TaxDocument.signDocument(company, write("other.xml", nfe("99888777000166")), tmp.resolve("o.xml").toString()));
		// Another company's CNPJ is refused with a message naming CNPJ.
		assertTrue(e.getMessage().contains("CNPJ"), e.getMessage());
		e = assertThrows(SignerException.class,
				() -> CryptoProcess.TaxDocument.signDocument(person, write("person.xml", nfe(TestFixture.CNPJ)), tmp.resolve("p.xml").toString()));
		// A person's certificate is refused for a tax document.
		assertTrue(e.getMessage().contains("Pessoa Jur"), e.getMessage());
		// issued (ide/dhEmi) after the certificate expired
		e = assertThrows(SignerException.class, () -> CryptoProcess.TaxDocument.signDocument(company,
				write("late.xml", nfe(TestFixture.CNPJ).replace("2026-", "2099-")), tmp.resolve("l.xml").toString()));
		assertTrue(e.getMessage().contains("expirado"), e.getMessage());
		// A document with no Id attribute cannot be signed as a tax document.
		assertThrows(SignerException.class, () -> CryptoProcess.TaxDocument.signDocument(company, write("noid.xml", CONTENT.replace("Id=", "id=")),
				tmp.resolve("n.xml").toString()));
	}


	private static String nfe(String issuerCnpj) {
		// The issuer's CNPJ is the only part that varies.
		return "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe35260111222333000181550010000000011000000019\" versao=\"4.00\">"
				+ "<ide><dhEmi>2026-01-02T10:00:00-03:00</dhEmi></ide><emit><CNPJ>" + issuerCnpj + "</CNPJ></emit></infNFe></NFe>";
	}

	private String sign(XmlDSig form, Certificate signer, String source, String name) throws Exception {
		ResultSignatureGeneration r = form.signDocument(signer, source, tmp.resolve(name + ".xml").toString());
		assertTrue(r.isValid(), () -> name + ": " + r.getError());
		// The signed file lands exactly at the destination given.
		assertEquals(tmp.resolve(name + ".xml").toString(), r.getProcessedFilePath());
		return r.getProcessedFilePath();
	}

	private static DetailSignatureInterface assertValid(ResultSignatureValidation r, String cn) {
		assertTrue(r.isValid(), () -> r.getError() + " " + r.getDetails());
		// Exactly one signature detail is expected.
		assertEquals(1, r.getDetails().size());
		assertEquals(cn, r.getDetails().get(0).getSignerCertificate().getSubjectCommonName());
		return r.getDetails().get(0);
	}

	private static void assertRefused(ResultSignatureValidation r, String reason) {
		assertFalse(r.isValid());
		assertTrue(r.getError().getMessage().contains(reason), r.getError().getMessage());
	}

	/** The signature file holds exactly the unsigned properties of the level. */
	private static void assertUnsigned(String signed, int level) throws Exception {
		String xml = Files.readString(Path.of(signed));
		for (String p : ALL_UNSIGNED)
			assertEquals(java.util.Arrays.asList(UNSIGNED[level]).contains(p), xml.contains(p + ">") || xml.contains("<" + p + " "),
					p + " at level " + TestPolicies.LEVELS[level]);
	}

	private String write(String name, String content) throws Exception {
		return Files.writeString(tmp.resolve(name), content).toString();
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Path.of(path));
	}

	private String change(String path, String from, String to) throws Exception {
		String xml = Files.readString(Path.of(path));
		// This ensures the replacement really changes something.
		assertTrue(xml.contains(from));
		return write("changed-" + Path.of(path).getFileName(), xml.replace(from, to));
	}
}
