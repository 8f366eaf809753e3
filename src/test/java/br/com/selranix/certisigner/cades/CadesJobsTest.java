package br.com.selranix.certisigner.cades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.esec.asn1.FileByteSource;
import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.TestPolicies;
import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierCms;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.bean.PolicyQualifierXmlDSig;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.CadesAttached;
import br.com.selranix.certisigner.signature.CadesDetached;
import br.com.selranix.certisigner.signature.CryptoProcess;
import br.com.selranix.certisigner.signature.DetailSignatureInterface;
import br.com.selranix.certisigner.signature.ErrorMessageInterface;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;
import br.com.selranix.certisigner.util.FileUtils;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.xades4j.lpa.LPACmsManager;

/** CAdES jobs under the fixture's ICP-Brasil-style policies, through CryptoProcess.CAdES_*. */
class CadesJobsTest {

	private static final PolicyQualifier[] QUALIFIERS = { PolicyQualifierCms.AD_RB, PolicyQualifierCms.AD_RT, PolicyQualifierCms.AD_RV,
			PolicyQualifierCms.AD_RC, PolicyQualifierCms.AD_RA };
	private static final CadesAttached[] ATTACHED = { CryptoProcess.CAdES_Attached_AD_RB, CryptoProcess.CAdES_Attached_AD_RT,
			CryptoProcess.CAdES_Attached_AD_RV, CryptoProcess.CAdES_Attached_AD_RC, CryptoProcess.CAdES_Attached_AD_RA };
	private static final CadesDetached[] DETACHED = { CryptoProcess.CAdES_Detached_AD_RB, CryptoProcess.CAdES_Detached_AD_RT,
			CryptoProcess.CAdES_Detached_AD_RV, CryptoProcess.CAdES_Detached_AD_RC, CryptoProcess.CAdES_Detached_AD_RA };
	private static final String AA = "1.2.840.113549.1.9.16.2.";
	/** Unsigned attributes each policy level mandates (see TestPolicies). */
	private static final String[][] UNSIGNED = { {}, { "14" }, { "14", "21", "22", "25" }, { "14", "21", "22", "25", "23", "24" },
			{ "14", "21", "22", "23", "24", "48" } };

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
	void lpaManagersRegisterThePolicyVersionsFoundForACertificate() throws Exception {
		for (int level = 0; level < QUALIFIERS.length; level++) {
			PolicyQualifierVersion version = PolicyUtil.getPolicyVersion(QUALIFIERS[level], TestFixture.PERSON.cert);
			assertEquals(TestPolicies.cadesOid(level), version.getWholeOid());
			assertEquals("v" + TestPolicies.CADES_VERSION, version.getVersion());
			assertArrayEquals(Files.readAllBytes(new File(TestFixture.WWW, TestPolicies.fileName(level, true)).toPath()),
					PolicyUtil.getPolicyFile(QUALIFIERS[level], TestFixture.PERSON.cert));
		}
		PolicyQualifier ra = PolicyQualifier.getPolicyQualifierFromOid(TestPolicies.cadesOid(4));
		assertEquals(PolicyQualifierCms.AD_RA.getOid(), ra.getOid());
		assertEquals(TestPolicies.cadesOid(4), ra.getVersion().getWholeOid());
		assertNull(PolicyQualifier.getPolicyQualifierFromOid("2.16.76.1.7.1.1.9.9"));
		assertEquals("Test policy AD-RT for XAdES signatures", PolicyUtil.getSignaturePolicyFile(PolicyQualifierXmlDSig.AD_RT, CadesAttached.class,
				TestFixture.PERSON.cert).getPolicyFile().getPolicy().getSignPolicyInfo().getFieldOfApplication());
		assertSame(CommitmentType.PROOF_OF_ORIGIN, CommitmentType.getCommitmentTypeFromOid("1.2.840.113549.1.9.16.6.1"));
		assertNull(CommitmentType.getCommitmentTypeFromOid("1.2.3"));
		// a certificate that outlives no version (expired) finds none
		SignerException e = assertThrows(SignerException.class, () -> PolicyUtil.getPolicyFile(PolicyQualifierCms.AD_RB, TestFixture.EXPIRED.cert));
		assertTrue(e.getMessage().contains("Unavailable signing policy"), e.getMessage());
	}

	@Test
	void anLpaDownloadFromAServerThatNeverAnswersGivesUp() throws Exception {
		// the connection is taken, but nothing is ever sent back
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/lpa.der";
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> FileUtils.downloadFile(url)));
		}
	}

	@Test
	void signsAttachedAndDetachedCarryingWhatEachPolicyMandates() throws Exception {
		File doc = document("doc.txt", "content to sign");
		for (int level = 0; level < QUALIFIERS.length; level++) {
			for (boolean attached : new boolean[] { true, false }) {
				File out = dir("sign" + level + attached);
				ResultSignatureGeneration r = attached ? ATTACHED[level].signDocument(person, doc.getPath(), out.getPath(), CommitmentType.PROOF_OF_ORIGIN)
						: DETACHED[level].signDocument(person, doc.getPath(), out.getPath());
				assertTrue(r.isValid());
				assertEquals(TestPolicies.cadesOid(level), r.getDetails().get(0).getPolicyId());
				CMSSignedData sd = new CMSSignedData(Files.readAllBytes(new File(out, "doc.txt.p7s").toPath()));
				assertEquals(attached, sd.getSignedContent() != null);
				SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
				assertTrue(types(si.getSignedAttributes()).containsAll(Arrays.asList(AA + "15", AA + "47")));
				assertEquals(attached, types(si.getSignedAttributes()).contains(AA + "16"), "commitment type");
				assertEquals(TestPolicies.cadesOid(level), SignaturePolicyIdentifier.getInstance(si.getSignedAttributes()
						.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0)).getSignaturePolicyId().getSigPolicyId().getId());
				for (String arc : UNSIGNED[level])
					assertTrue(types(si.getUnsignedAttributes()).contains(AA + arc), "AD-" + TestPolicies.LEVELS[level] + " lacks " + arc);
			}
		}
		File folder = dir("many"), out = dir("many-out");
		document("many/a.txt", "a");
		document("many/b.txt", "b");
		ResultSignatureGeneration[] rs = CryptoProcess.CAdES_Detached_AD_RT.signMultipleDocuments(person, folder.getPath(), out.getPath());
		assertEquals(2, rs.length);
		assertTrue(rs[0].isValid() && rs[1].isValid());
		assertTrue(new File(out, "a.txt.p7s").isFile() && new File(out, "b.txt.p7s").isFile());
	}

	@Test
	void coSignsUnderThePolicy() throws Exception {
		File doc = document("doc.txt", "co-signed content");
		File first = dir("first"), out = dir("out"), many = dir("many");
		CryptoProcess.CAdES_Attached_AD_RT.signDocument(person, doc.getPath(), first.getPath());
		String p7s = first + "/doc.txt.p7s";
		ResultSignatureGeneration r = CryptoProcess.CAdES_Attached_AD_RT.coSignDocument(company, p7s, out.getPath(), SignatureLocation.ATTACHED);
		assertValid(CryptoProcess.CAdES_Attached_AD_RT.verifySignature(r.getProcessedFilePath()), 2, TestPolicies.cadesOid(1));
		ResultSignatureGeneration[] rs = CryptoProcess.CAdES_Attached_AD_RT.coSignMultipleDocuments(company, first.getPath(), many.getPath());
		assertEquals(1, rs.length);
		assertValid(CryptoProcess.CAdES_Attached_AD_RT.verifySignature(rs[0].getProcessedFilePath()), 2, TestPolicies.cadesOid(1));

		CryptoProcess.CAdES_Detached_AD_RB.signDocument(person, doc.getPath(), first.getPath());
		r = CryptoProcess.CAdES_Detached_AD_RB.coSignDocument(company, doc.getPath(), p7s, dir("det").getPath(), CommitmentType.PROOF_OF_CREATION);
		assertValid(CryptoProcess.CAdES_Detached_AD_RB.verifySignature(r.getProcessedFilePath(), doc.getPath()), 2, TestPolicies.cadesOid(0));
		assertEquals(1, new CMSSignedData(Files.readAllBytes(new File(r.getProcessedFilePath()).toPath())).getSignerInfos().getSigners().stream()
				.filter(si -> types(si.getSignedAttributes()).contains(AA + "16")).count());
	}

	@Test
	void joinsSignatures() throws Exception {
		File doc = document("doc.txt", "joined content");
		String[] attached = new String[2], detached = new String[2];
		Certificate[] signers = { person, company };
		for (int i = 0; i < 2; i++) {
			attached[i] = CryptoProcess.CAdES_Attached_AD_RT.signDocument(signers[i], doc.getPath(), dir("a" + i).getPath()).getProcessedFilePath();
			detached[i] = CryptoProcess.CAdES_Detached_AD_RT.signDocument(signers[i], doc.getPath(), dir("d" + i).getPath()).getProcessedFilePath();
		}
		String joined = tmp + "/joined.p7s", joinedDetached = tmp + "/joined-detached.p7s";
		assertTrue(CryptoProcess.CAdES_Attached_AD_RT.joinSignatureFiles(attached, joined, SignatureLocation.ATTACHED).isValid());
		assertValid(CryptoProcess.CAdES_Attached_AD_RT.verifySignature(joined), 2, TestPolicies.cadesOid(1));
		assertTrue(CryptoProcess.CAdES_Detached_AD_RT.joinSignatureFiles(doc.getPath(), detached, joinedDetached, SignatureLocation.DETACHED).isValid());
		assertValid(CryptoProcess.CAdES_Detached_AD_RT.verifySignature(joinedDetached, doc.getPath()), 2, TestPolicies.cadesOid(1));
	}

	@Test
	void verifiesInEachForm() throws Exception {
		File doc = document("doc.txt", "verified content");
		String oid = TestPolicies.cadesOid(4);
		String detached = CryptoProcess.CAdES_Detached_AD_RA.signDocument(person, doc.getPath(), dir("d").getPath()).getProcessedFilePath();
		String attached = CryptoProcess.CAdES_Attached_AD_RA.signDocument(person, doc.getPath(), dir("a").getPath()).getProcessedFilePath();
		byte[] sig = Files.readAllBytes(new File(detached).toPath()), content = Files.readAllBytes(doc.toPath());
		// any CAdES constant verifies any policy
		CadesDetached d = CryptoProcess.CAdES_Detached_AD_RB;
		assertValid(d.verifySignature(detached, doc.getPath()), 1, oid);
		assertValid(d.verifySignature(sig, content), 1, oid);
		assertValid(d.verifySignature(new FileByteSource(doc), sig), 1, oid);
		assertValid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(doc.getPath(), sig), 1, oid);
		assertValid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(attached), 1, oid);
		assertValid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(Files.readAllBytes(new File(attached).toPath())), 1, oid);
	}

	@Test
	void verifyFailsWithTheCodesOwnErrors() throws Exception {
		File doc = document("doc.txt", "original content");
		String attached = CryptoProcess.CAdES_Attached_AD_RT.signDocument(person, doc.getPath(), dir("a").getPath()).getProcessedFilePath();
		String detached = CryptoProcess.CAdES_Detached_AD_RT.signDocument(person, doc.getPath(), dir("d").getPath()).getProcessedFilePath();
		byte[] tampered = Files.readAllBytes(new File(attached).toPath());
		tampered[new String(tampered, "ISO-8859-1").indexOf("original content")] = 'O';
		assertInvalid(CryptoProcess.CAdES_Attached_AD_RT.verifySignature(tampered), "message-digest");
		assertInvalid(CryptoProcess.CAdES_Detached_AD_RT.verifySignature(Files.readAllBytes(new File(detached).toPath()), "other content".getBytes()),
				"message-digest");
		// a signer outside the policy's trust: refused when signing, and rejected when verifying one made elsewhere
		SignerException e = assertThrows(SignerException.class,
				() -> CryptoProcess.CAdES_Attached_AD_RB.signDocument(TestFixture.certificate(TestFixture.UNTRUSTED), doc.getPath(), tmp.toString()));
		assertTrue(e.getMessage().contains("Certificate Chain is not complete"), e.getMessage());
		byte[] policy = Files.readAllBytes(new File(TestFixture.WWW, TestPolicies.fileName(0, true)).toPath());
		assertInvalid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(cades(TestFixture.UNTRUSTED, policy, new Date())), "is not a trust point");
		// a revoked signer gets an AD-RT signature (no revocation data mandated), which verification rejects
		String revoked = CryptoProcess.CAdES_Attached_AD_RT.signDocument(TestFixture.certificate(TestFixture.REVOKED), doc.getPath(), dir("r").getPath())
				.getProcessedFilePath();
		assertInvalid(CryptoProcess.CAdES_Attached_AD_RT.verifySignature(revoked), "was revoked");
	}

	@Test
	void aPolicyPastItsSigningPeriodSignsNothingAndFailsItsSignatures() throws Exception {
		// a signing period that ended two days ago, at an afternoon hour (LPA dates go through a text form)
		Date notAfter = halfPast(2, 15).getTime(), notBefore = new Date(notAfter.getTime() - 365 * 86400000L);
		File lpa = dir("lpa");
		TestPolicies.publish(lpa, lpa.toURI().toString(), TestFixture.ROOT.cert, TestFixture.ROOT.key, notBefore, notAfter, new Date(System.currentTimeMillis() + 86400000L));
		GeneralConfiguration gc = GeneralConfiguration.getInstance();
		try {
			new LPACmsManager(new File(lpa, "LPAv2.der").getPath(), dir("policies").getPath());
			PolicyQualifierVersion version = PolicyQualifierCms.AD_RB.getVersions().get(0);
			assertEquals(notBefore, version.getValidFrom().getTime());
			assertEquals(notAfter, version.getValidUntil().getTime());
			File doc = document("doc.txt", "late content");
			SignerException e = assertThrows(SignerException.class, () -> CryptoProcess.CAdES_Attached_AD_RB.signDocument(person, doc.getPath(), tmp.toString()));
			assertTrue(e.getMessage().contains("Unavailable signing policy"), e.getMessage());
			byte[] policy = Files.readAllBytes(new File(lpa, TestPolicies.fileName(0, true)).toPath());
			byte[] late = cades(TestFixture.PERSON, policy, new Date(notAfter.getTime() + 86400000L));
			assertInvalid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(late), "outside the signing period");
		} finally {
			new LPACmsManager(gc.getPathToCmsLPA(), gc.getPathToPoliciesRepository());
		}
	}

	@Test
	void addsATimeStampKeepingTheSignatureForm() throws Exception {
		File doc = document("doc.txt", "stamped content");
		String attached = CryptoProcess.CAdES_Attached_AD_RB.signDocument(person, doc.getPath(), dir("a").getPath()).getProcessedFilePath();
		String detached = CryptoProcess.CAdES_Detached_AD_RB.signDocument(person, doc.getPath(), dir("d").getPath()).getProcessedFilePath();
		String stamped = tmp + "/stamped.p7s", stampedDetached = tmp + "/stamped-detached.p7s";
		assertTrue(CryptoProcess.CAdES_Attached_AD_RB.addTimeStampToken(attached, stamped).isValid());
		assertTrue(CryptoProcess.CAdES_Detached_AD_RB.addTimeStampToken(doc.getPath(), detached, stampedDetached).isValid());
		String[] outputs = { stamped, stampedDetached };
		for (int i = 0; i < outputs.length; i++) {
			CMSSignedData sd = new CMSSignedData(Files.readAllBytes(new File(outputs[i]).toPath()));
			assertEquals(i == 0, sd.getSignedContent() != null);
			assertTrue(types(sd.getSignerInfos().getSigners().iterator().next().getUnsignedAttributes()).contains(AA + "14"));
		}
		assertValid(CryptoProcess.CAdES_Attached_AD_RB.verifySignature(stamped), 1, TestPolicies.cadesOid(0));
		assertValid(CryptoProcess.CAdES_Detached_AD_RB.verifySignature(stampedDetached, doc.getPath()), 1, TestPolicies.cadesOid(0));
	}

	@Test
	void signsInTwoStepsWithAnOutsideKey() throws Exception {
		File doc = document("doc.txt", "two-step content"), out = dir("out");
		// yesterday afternoon, 14:30
		long time = halfPast(1, 14).getTimeInMillis();
		byte[] signedAttributes = CryptoProcess.CAdES_Attached_AD_RT.generateSignaturePackage(person, doc.getPath(), doc.getPath(), out.getPath(), CommitmentType.PROOF_OF_ORIGIN, time);
		java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
		s.initSign(TestFixture.PERSON.key);
		s.update(signedAttributes);
		ResultSignatureGeneration r = CryptoProcess.CAdES_Attached_AD_RT.complementDocument(person, doc.getPath(), out.getPath(), CommitmentType.PROOF_OF_ORIGIN, time, s.sign());
		ResultSignatureValidation v = CryptoProcess.CAdES_Attached_AD_RT.verifySignature(r.getProcessedFilePath());
		assertValid(v, 1, TestPolicies.cadesOid(1));
		assertEquals(time, v.getDetails().get(0).getSigningTime().getTime());
		assertTrue(v.getDetails().get(0).getSigningTimeStr().endsWith(" 14:30:00"), v.getDetails().get(0).getSigningTimeStr());
		assertTrue(types(new CMSSignedData(Files.readAllBytes(new File(r.getProcessedFilePath()).toPath())).getSignerInfos().getSigners().iterator().next()
				.getSignedAttributes()).contains(AA + "16"));
	}

	@Test
	void givesTheAlgorithmsThePolicyMandates() throws Exception {
		assertEquals("SHA256withRSA", CryptoProcess.CAdES_Detached_AD_RA.getSignatureAlgorithm(person));
		assertEquals("SHA-256", CryptoProcess.CAdES_Attached_AD_RB.getDigestAlgorithm());
	}


	/** An attached CAdES-BES made with BouncyCastle, naming the AD-RB policy document given. */
	private static byte[] cades(TestFixture.Entity signer, byte[] policy, Date signingTime) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(new SignaturePolicyIdentifier(new SignaturePolicyId(
				new ASN1ObjectIdentifier(TestPolicies.cadesOid(0)), new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
						new DEROctetString(TestPolicies.sha256(policy))))))));
		v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(TestPolicies.sha256(signer.cert.getEncoded()))))));
		v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(v)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key), signer.cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(signer.chain)));
		return gen.generate(new CMSProcessableByteArray("signed elsewhere".getBytes()), true).getEncoded();
	}

	/** The given number of days ago, at half past the given hour, local time. */
	private static Calendar halfPast(int daysAgo, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static Set<String> types(AttributeTable table) {
		Set<String> set = new HashSet<String>();
		if (table != null)
			for (Attribute a : table.toASN1Structure().getAttributes())
				set.add(a.getAttrType().getId());
		return set;
	}

	private static void assertValid(ResultSignatureValidation r, int signers, String policyOid) {
		assertEquals(signers, r.getDetails().size());
		for (DetailSignatureInterface d : r.getDetails()) {
			assertTrue(d.isValid(), String.valueOf(messages(d)));
			assertEquals(policyOid, d.getPolicyId());
		}
		assertTrue(r.isValid());
	}

	private static void assertInvalid(ResultSignatureValidation r, String error) {
		DetailSignatureInterface d = r.getDetails().get(0);
		assertFalse(d.isValid());
		assertTrue(messages(d).stream().anyMatch(m -> m.contains(error)), String.valueOf(messages(d)));
	}

	private static List<String> messages(DetailSignatureInterface d) {
		List<String> list = new ArrayList<String>();
		if (d.getErrorMessages() != null)
			for (ErrorMessageInterface m : d.getErrorMessages())
				list.add(m.getMessage());
		return list;
	}

	private File dir(String name) {
		File f = tmp.resolve(name).toFile();
		f.mkdirs();
		return f;
	}

	private File document(String name, String text) throws Exception {
		File f = tmp.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
