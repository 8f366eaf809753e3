package br.com.selranix.certisigner.certs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.selranix.certisigner.TestFixture;
import br.com.selranix.certisigner.TestFixture.Entity;
import br.com.selranix.certisigner.TestPolicies;
import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.ExtendedInformation;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.CertificateUtils;

/** ICP-Brasil fields, CertificateParser, certificate validation and chain compliance with a policy. */
class CertificateInformationAndValidationTest {

	/**
	 * Shared by every test in the class and created once in start().
	 */
	private static RepositorySignerInterface repo;

	@BeforeAll
	static void start() throws Exception {
		// The fixture is started before the repository is requested, so the repository is obtained
		// against it.
		TestFixture.start();
		repo = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
	}

	/**
	 * Re-encodes the entity's chain into the e-Sec class that CertificateUtils takes. Index 0
	 * stays the entity itself, in the same order as e.chain.
	 */
	private static X509CertificateImpl[] chain(Entity e) throws Exception {
		X509CertificateImpl[] chain = new X509CertificateImpl[e.chain.length];
		for (int i = 0; i < chain.length; i++)
			chain[i] = new X509CertificateImpl(e.chain[i].getEncoded());
		return chain;
	}

	/**
	 * Uses the same dd/MM/yyyy pattern the configuration reports, so a date of birth reads as
	 * 15/03/1980.
	 */
	private static String dmy(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	@Test
	void icpBrasilFieldsOfPersonAndCompany() throws Exception {
		// A certificate as the SDK's own loader returns it (not the e-Sec class).
		X509Certificate person = CertificateParser.getX509Certificate(TestFixture.PERSON.cert.getEncoded());
		Map<Information, String> p = repo.getCPFCNPJInfofromCertificate(person);
		assertEquals("eCPF", p.get(Information.eCPF_OU_eCNPJ));
		assertEquals(TestFixture.CPF, p.get(Information.eCPF_INFO_CPF));
		assertEquals("15/03/1980", p.get(Information.eCPF_INFO_DT_NASCIMENTO));
		assertEquals(TestFixture.PIS, p.get(Information.eCPF_INFO_PIS_PASEP));
		assertEquals(TestFixture.RG, p.get(Information.eCPF_INFO_RG));
		assertEquals(TestFixture.VOTER_ID, p.get(Information.eCPF_INFO_TITULO_ELEITORAL_NUMERO));
		assertEquals(TestFixture.PERSON_EMAIL, p.get(Information.X509PRINCIPAL_EMAIL_ADDRESS));
		assertEquals(TestFixture.PERSON_UPN, p.get(Information.X509PRINCIPAL_UPN));
		assertEquals("AC Teste v1", p.get(Information.CERTIFICATE_ISSUER));
		// Only the day is compared, so the time of day in notAfter does not matter.
		assertEquals(dmy(person.getNotAfter()), p.get(Information.CERTIFICATE_VALIDADE_FIM));

		Map<Information, String> c = repo.getCPFCNPJInfofromCertificate(TestFixture.COMPANY.cert);
		assertEquals("eCNPJ", c.get(Information.eCPF_OU_eCNPJ));
		assertEquals(TestFixture.CNPJ, c.get(Information.eCNPJ_INFO_CNPJ));
		assertEquals(TestFixture.CPF, c.get(Information.eCNPJ_INFO_CPF_RESPONSAVEL));
		assertEquals(TestFixture.PERSON_NAME, c.get(Information.eCNPJ_INFO_NOME_RESPONSAVEL));

		String[] lines = repo.getCertificateInformation(person).split("\n");
		// Exactly three newline-separated lines are expected, the first numbered "1) Owner: ".
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("1) Owner: ") && lines[0].contains(TestFixture.PERSON_NAME), lines[0]);
		assertTrue(lines[1].contains("AC Teste v1"), lines[1]);
	}

	@Test
	void parseCertificateIntoCertificateInformation() throws Exception {
		X509Certificate cert = TestFixture.PERSON.cert;
		CertificateInformation ci = CertificateParser.parseCertificate(cert);
		assertEquals(TestFixture.CPF, ci.getCpf());
		assertEquals("15/03/1980", ci.getBirthDateStr());
		assertEquals(TestFixture.PIS, ci.getPis());
		assertEquals(TestFixture.PERSON_EMAIL, ci.getEmail());
		assertEquals(TestFixture.PERSON_UPN, ci.getUpn());
		assertEquals("AC Teste v1", ci.getIssuerCommonName());
		// Both dates are derived from the certificate itself, so the fixture may issue it on any
		// day.
		assertEquals(dmy(cert.getNotBefore()), ci.getIssueDateStr());
		assertEquals(dmy(cert.getNotAfter()), ci.getExpiryDateStr());
		assertEquals(TestFixture.CERT_POLICY_OID, ci.getPolicyOID());
		assertNotNull(ci.getPolicyOIDDescription());
		assertEquals("A1", ci.getCertificateType());
		assertTrue(ci.isIcp() && ci.isEndEntity() && !ci.isExpired());
		ExtendedInformation ext = ci.getExtendedInformation();
		assertTrue(ext.isKeyUsageDigitalSignature() && ext.isKeyUsageNonRepudiation() && !ext.isKeyUsageKeyCertSign());
		// The list comparison is order-sensitive: clientAuth must come before emailProtection.
		assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"), ext.getExtendedKeyUsageOids());
		// SHA-1 is the Windows-style thumbprint, while the plain fingerprint is SHA-256.
		assertEquals(CertificateParser.getThumbPrint(cert, "SHA-1"), ext.getFingerPrintSHA1Windows());
		assertEquals(CertificateParser.getThumbPrint(cert, "SHA-256"), ext.getFingerPrint());
		List<CertificateInformation> chain = ci.getCertificateChain();
		// The parsed chain includes the certificate itself, so the root sits at index 2.
		assertEquals(3, chain.size());
		assertEquals("AC Raiz Teste", chain.get(2).getSubjectCommonName());

		CertificateInformation company = CertificateParser.parseCertificate(new FileInputStream(TestFixture.COMPANY.cer));
		assertEquals(TestFixture.CNPJ, company.getCnpj());
		assertEquals(TestFixture.CPF, company.getCpf());
		assertEquals(TestFixture.PERSON_NAME, company.getResponsible());
		assertTrue(company.hasPjInfo());
		// The same parser takes a string either as Base64 DER or, on the next line, as a file
		// path.
		assertEquals(TestFixture.CPF, CertificateParser.parseCertificate(Base64.getEncoder().encodeToString(cert.getEncoded())).getCpf());
		assertEquals(TestFixture.CPF, CertificateParser.parseCertificate(TestFixture.PERSON.cer.getPath()).getCpf());
	}

	@Test
	void validCertificatePassesForSigningAndAuthentication() throws Exception {
		X509Certificate cert = TestFixture.PERSON.cert;
		ResultCertificateValidation r = repo.validateCertificate(cert);
		assertTrue(r.isOk(), Arrays.toString(r.getErrorDescription()));
		assertEquals(TestFixture.CPF, r.getCertificateInformation().getCpf());
		CertificateManager signature = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager();
		assertTrue(repo.validateCertificate(cert, signature).isOk());
		assertTrue(repo.validateAuthentication(cert).isOk());
		// Both the issuing CA's CRL and the root's are given.
		String[] crls = { new File(TestFixture.CRLS, "ac-teste.crl").getPath(), new File(TestFixture.CRLS, "ac-raiz-teste.crl").getPath() };
		assertTrue(repo.validateCertificate(cert, new Date(), crls).isOk());
		// An expired certificate was valid at a date inside its validity.
		assertTrue(repo.validateCertificate(TestFixture.EXPIRED.cert, new Date(System.currentTimeMillis() - 30 * 86400000L), null).isOk());
	}

	@Test
	void revokedUntrustedAndExpiredCertificatesFail() throws Exception {
		// Each row pairs an expected first error code with a fragment of the first description.
		// Rows are matched by index with the entities below, so both arrays must stay in the same
		// order.
		String[][] cases = { { "4", "revoked" }, { "8", "Chain of trust broken" }, { "1", "expired" } };
		Entity[] entities = { TestFixture.REVOKED, TestFixture.UNTRUSTED, TestFixture.EXPIRED };
		for (int i = 0; i < entities.length; i++) {
			// Signing validation and authentication validation must report the same first error
			// for each entity.
			for (ResultCertificateValidation r : new ResultCertificateValidation[] { repo.validateCertificate(entities[i].cert),
					repo.validateAuthentication(entities[i].cert) }) {
				assertFalse(r.isOk(), entities[i].name);
				assertEquals(cases[i][0], r.getErrorCode()[0], entities[i].name);
				assertTrue(r.getErrorDescription()[0].contains(cases[i][1]), r.getErrorDescription()[0]);
			}
		}
		String[] crls = { new File(TestFixture.CRLS, "ac-teste.crl").getPath(), new File(TestFixture.CRLS, "ac-raiz-teste.crl").getPath() };
		ResultCertificateValidation r = repo.validateCertificate(TestFixture.REVOKED.cert, new Date(), crls);
		assertFalse(r.isOk());
		// With the CRLs passed explicitly, the revoked certificate reports code 50, not the 4 that
		// the default validation gives.
		assertEquals("50", r.getErrorCode()[0]);
		// A CRL path that does not exist throws instead of yielding a failed result.
		assertThrows(SignerException.class, () -> repo.validateCertificate(TestFixture.PERSON.cert, new Date(),
				new String[] { new File(TestFixture.CRLS, "missing.crl").getPath() }));
	}

	@Test
	void chainComplianceWithPolicyAndTrustStoreHelpers() throws Exception {
		SignaturePolicyFile policy = CertificateUtils.getSignaturePolicyFileFromOid(TestPolicies.xadesOid(0));
		assertTrue(CertificateUtils.checkChainCompliance(chain(TestFixture.PERSON), true, policy));
		assertFalse(CertificateUtils.checkChainCompliance(chain(TestFixture.UNTRUSTED), true, policy));
		// With the second argument true, an expired chain throws with process id 5 rather than
		// returning false. With false, the same chain passes on the next line.
		assertEquals(5, assertThrows(SignerException.class, () -> CertificateUtils.checkChainCompliance(chain(TestFixture.EXPIRED), true, policy))
				.getIdProcess());
		assertTrue(CertificateUtils.checkChainCompliance(chain(TestFixture.EXPIRED), false, policy));
		// The person is followed directly by the root, skipping the CA. A gap in the chain throws
		// rather than returning false.
		X509CertificateImpl[] broken = { chain(TestFixture.PERSON)[0], chain(TestFixture.ROOT)[0] };
		assertThrows(SignerException.class, () -> CertificateUtils.checkChainCompliance(broken, true, policy));
		// Issued by: the issuer's name is not enough, its key must have signed the certificate
		assertTrue(CertificateUtils.isIssuedBy(chain(TestFixture.PERSON)[0], chain(TestFixture.CA)[0]));
		KeyPair k = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = X500Name.getInstance(TestFixture.CA.cert.getSubjectX500Principal().getEncoded());
		X509CertificateHolder sameName = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name,
				SubjectPublicKeyInfo.getInstance(k.getPublic().getEncoded())).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate()));
		// The certificate built here has the CA's subject as both subject and issuer but a freshly
		// generated key, so isIssuedBy must reject it.
		assertFalse(CertificateUtils.isIssuedBy(chain(TestFixture.PERSON)[0], new X509CertificateImpl(sameName.getEncoded())));

		CertificateManager signature = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager();
		// The anchors hold only the root and the intermediates only the CA. The merged store below
		// therefore has 1 + 1 = 2 certificates.
		KeyStore anchors = CertificateUtils.getTrustAnchorsKeyStore(signature), intermediates = CertificateUtils.getIntermediateKeyStore(signature);
		assertEquals(Collections.singletonList(TestFixture.ROOT.cert), CertificateUtils.getCertificatesFromKeyStores(anchors));
		assertEquals(Collections.singletonList(TestFixture.CA.cert), CertificateUtils.getCertificatesFromKeyStores(intermediates));
		assertEquals(2, CertificateUtils.getCertStore(null, anchors, intermediates).getCertificates(null).size());
		KeyStore extra = CertificateUtils.getNewKeyStore(null, Base64.getEncoder().encodeToString(TestFixture.PERSON.cert.getEncoded()));
		// The certificate is stored under the decimal string of its serial number.
		assertEquals(TestFixture.PERSON.cert, extra.getCertificate(TestFixture.PERSON.cert.getSerialNumber().toString()));
		// Validation fetched the CRLs from the HTTP stand-in into the cache, where the helper reads them.
		repo.validateCertificate(TestFixture.PERSON.cert);
		assertTrue(CertificateUtils.getCRLsFromDefaultPath().length >= 2);
	}
}
