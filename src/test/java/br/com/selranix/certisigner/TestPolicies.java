package br.com.selranix.certisigner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * ICP-Brasil-style signature policies and their approved-policy lists (LPAs), made at run time and trusting the
 * test root: RFC 3125 DER policies PA_AD_RB..PA_AD_RA for CAdES, ETSI TS 102 038 XML policies for XAdES, the DER
 * LPA (DOC-ICP-15.03, in a CMS SignedData signed by the root) and the XML LPA.
 */
public final class TestPolicies {

	/** Policy levels in order; index + 1 is the last arc of the CAdES qualifier OID 2.16.76.1.7.1.n. */
	public static final String[] LEVELS = { "RB", "RT", "RV", "RC", "RA" };
	/** Version arcs of the CAdES (v2.3) and XAdES (v2.4) policies. */
	public static final String CADES_VERSION = "2.3", XADES_VERSION = "2.4";

	/**
	 * Signed attributes every level mandates: content-type (9.3), message-digest (9.4), signature
	 * policy identifier (16.2.15) and signing-certificate-v2 (16.2.47). The unsigned arcs below
	 * share the ATTR prefix.
	 */
	private static final String ATTR = "1.2.840.113549.1.9.16.2.";
	private static final String[] SIGNED_ATTRS = { "1.2.840.113549.1.9.3", "1.2.840.113549.1.9.4", ATTR + "15", ATTR + "47" };
	/** CAdES unsigned attributes by level: signatureTimeStamp 14, certificateRefs 21, revocationRefs 22, certValues 23, revocationValues 24, escTimeStamp 25, archiveTimestampV2 48. */
	private static final String[][] UNSIGNED_ATTRS = { {}, { "14" }, { "14", "21", "22", "25" }, { "14", "21", "22", "25", "23", "24" },
			{ "14", "21", "22", "23", "24", "48" } };
	/** XAdES unsigned qualifying properties by level. */
	private static final String[][] UNSIGNED_PROPS = { {}, { "SignatureTimeStamp" },
			{ "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "SigAndRefsTimeStamp" },
			{ "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "SigAndRefsTimeStamp", "CertificateValues", "RevocationValues" },
			{ "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues", "RevocationValues", "ArchiveTimeStamp" } };

	private TestPolicies() {
	}

	/** OID of the CAdES policy of a level (0 = AD-RB .. 4 = AD-RA), version arcs included. */
	public static String cadesOid(int level) {
		// CAdES levels take arcs 1..5. For example, level 0 gives 2.16.76.1.7.1.1.2.3 and level 4
		// gives 2.16.76.1.7.1.5.2.3.
		return "2.16.76.1.7.1." + (level + 1) + "." + CADES_VERSION;
	}

	/** OID of the XAdES policy of a level (0 = AD-RB .. 4 = AD-RA), version arcs included. */
	public static String xadesOid(int level) {
		// XAdES levels take arcs 6..10 under the same root, so level 0 gives 2.16.76.1.7.1.6.2.4
		// and never clashes with a CAdES OID.
		return "2.16.76.1.7.1." + (level + 6) + "." + XADES_VERSION;
	}

	/** File name of a policy as ICP-Brasil publishes it, e.g. PA_AD_RB_v2_3.der. */
	public static String fileName(int level, boolean cades) {
		// The dots of the version become underscores. For example, level 4 with cades false gives
		// PA_AD_RA_v2_4.xml.
		return "PA_AD_" + LEVELS[level] + "_v" + (cades ? CADES_VERSION : XADES_VERSION).replace('.', '_') + (cades ? ".der" : ".xml");
	}

	/**
	 * Writes the ten policies and the two LPAs (LPAv2.der, LPAv2.xml) into folder, listing the policies at baseUrl
	 * (ending in "/"), with the signing period notBefore..notAfter in the policies and the LPAs, and the LPAs' nextUpdate.
	 */
	public static void publish(File folder, String baseUrl, X509Certificate root, PrivateKey rootKey, Date notBefore, Date notAfter, Date nextUpdate)
			throws Exception {
		ASN1EncodableVector cmsInfos = new ASN1EncodableVector();
		StringBuilder xmlInfos = new StringBuilder();
		// Each LPA entry holds the SHA-256 of the exact bytes written just before it. Rewriting a
		// policy file afterwards makes its LPA digest stale.
		for (int level = 0; level < LEVELS.length; level++) {
			byte[] der = cadesPolicy(level, root, notBefore, notAfter);
			Files.write(new File(folder, fileName(level, true)).toPath(), der);
			// Entry order is signing period, policy OID, policy URI, then (digest algorithm,
			// digest). The reader depends on this order.
			cmsInfos.add(new DERSequence(new ASN1Encodable[] { new DERSequence(new ASN1Encodable[] { time(notBefore), time(notAfter) }),
					new ASN1ObjectIdentifier(cadesOid(level)), new DERIA5String(baseUrl + fileName(level, true)),
					new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(sha256(der)) }) }));

			// The XML digest covers the UTF-8 bytes of the whole file as written, not the
			// canonical SignPolicyInfo digest held inside it.
			byte[] xml = xadesPolicy(level, root, notBefore, notAfter).getBytes(StandardCharsets.UTF_8);
			Files.write(new File(folder, fileName(level, false)).toPath(), xml);
			xmlInfos.append("<lpa:PolicyInfo><lpa:SigningPeriod><lpa:NotBefore>").append(xmlDate(notBefore)).append("</lpa:NotBefore><lpa:NotAfter>")
					.append(xmlDate(notAfter)).append("</lpa:NotAfter></lpa:SigningPeriod><XAdES:Identifier Qualifier=\"OIDAsURN\">urn:oid:")
					.append(xadesOid(level)).append("</XAdES:Identifier><lpa:PolicyDigestAndURI><lpa:PolicyDigest>")
					.append("<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>")
					.append(Base64.getEncoder().encodeToString(sha256(xml))).append("</ds:DigestValue></lpa:PolicyDigest><lpa:PolicyURI>")
					.append(baseUrl).append(fileName(level, false)).append("</lpa:PolicyURI></lpa:PolicyDigestAndURI></lpa:PolicyInfo>\n");
		}
		// The DER LPA is (version 1, policy entries, nextUpdate). It is wrapped in a SignedData
		// signed by the root. The XML LPA below carries no signature.
		byte[] lpa = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new DERSequence(cmsInfos), time(nextUpdate) }).getEncoded(ASN1Encoding.DER);
		Files.write(new File(folder, "LPAv2.der").toPath(), signedData(lpa, root, rootKey));
		Files.write(new File(folder, "LPAv2.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<lpa:ApprovedSignaturePoliciesList xmlns:lpa=\"http://iti.gov.br/LPA#\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.3.2#\""
				+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n<lpa:Version>2</lpa:Version>\n<lpa:NextUpdate>" + xmlDate(nextUpdate)
				+ "</lpa:NextUpdate>\n" + xmlInfos + "</lpa:ApprovedSignaturePoliciesList>\n").getBytes(StandardCharsets.UTF_8));
	}

	/** RFC 3125 SignaturePolicy (DER, EXPLICIT tags) of a CAdES level, trusting root for signers and TSAs. */
	public static byte[] cadesPolicy(int level, X509Certificate root, Date notBefore, Date notAfter) throws Exception {
		// Enumerated 0 is clrCheck. The same requirement serves both the end certificate and the
		// CA certificates.
		ASN1Encodable revReq = new DERSequence(new ASN1Enumerated(0)); // clrCheck
		// The first element is the end-certificate requirement and the [0]-tagged one is for CA
		// certificates.
		ASN1Encodable certRevReq = new DERSequence(new ASN1Encodable[] { revReq, new DERTaggedObject(true, 0, revReq) });
		// The trust tree holds only the root certificate, so any chain not ending at this root
		// fails the policy.
		ASN1Encodable trustTrees = new DERSequence(new DERSequence(Certificate.getInstance(root.getEncoded())));
		List<String> unsigned = new ArrayList<String>();
		for (String arc : UNSIGNED_ATTRS[level])
			unsigned.add(ATTR + arc);
		// The mandated signed attributes are the same at every level. The unsigned ones grow with
		// the level. [0] and [1] carry enumerated 1 (signerOnly) for certificate references and
		// certificate info, matching the XML policy.
		ASN1Encodable signerRules = new DERSequence(new ASN1Encodable[] { oids(Arrays.asList(SIGNED_ATTRS)), oids(unsigned),
				new DERTaggedObject(true, 0, new ASN1Enumerated(1)), new DERTaggedObject(true, 1, new ASN1Enumerated(1)) });
		// Verifiers are bound to no additional unsigned attributes, so this is an empty SEQUENCE
		// of OIDs.
		ASN1Encodable verifierRules = new DERSequence(oids(Collections.<String>emptyList()));
		ASN1EncodableVector commonRules = new ASN1EncodableVector();
		commonRules.add(new DERTaggedObject(true, 0, new DERSequence(new ASN1Encodable[] { signerRules, verifierRules })));
		commonRules.add(new DERTaggedObject(true, 1, new DERSequence(new ASN1Encodable[] { trustTrees, certRevReq })));
		// The [2] time-stamp trust condition is written only for levels that mandate a signature
		// time-stamp (arc 14). AD-RB has none.
		if (level > 0)
			commonRules.add(new DERTaggedObject(true, 2, new DERSequence(new ASN1Encodable[] { new DERTaggedObject(true, 0, trustTrees),
					new DERTaggedObject(true, 1, certRevReq) })));
		// The [4] algorithm constraints admit only sha256WithRSA signers with keys of at least
		// 2048 bits.
		commonRules.add(new DERTaggedObject(true, 4, new DERSequence(new DERTaggedObject(true, 0, new DERSequence(new DERSequence(
				new ASN1Encodable[] { PKCSObjectIdentifiers.sha256WithRSAEncryption, new ASN1Integer(2048) }))))));
		// There is one commitment rule whose selected type is the NULL choice.
		ASN1Encodable commitmentRules = new DERSequence(new DERSequence(new DERSequence(DERNull.INSTANCE)));
		ASN1Encodable validationPolicy = new DERSequence(new ASN1Encodable[] {
				new DERSequence(new ASN1Encodable[] { time(notBefore), time(notAfter) }), new DERSequence(commonRules), commitmentRules });
		// The policy's date of issue is notBefore. The field of application text is read back by
		// the tests.
		ASN1Encodable signPolicyInfo = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(cadesOid(level)), time(notBefore),
				new GeneralNames(new GeneralName(new X500Name("CN=Test signature policies, O=ICP-Brasil, C=BR"))),
				new DERUTF8String("Test policy AD-" + LEVELS[level] + " for CAdES signatures"), validationPolicy });
		// The policy hash is SHA-256 over the DER of signPolicyInfo alone, not over the whole
		// document.
		return new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), signPolicyInfo,
				new DEROctetString(sha256(signPolicyInfo.toASN1Primitive().getEncoded(ASN1Encoding.DER))) }).getEncoded(ASN1Encoding.DER);
	}

	/** ETSI TS 102 038 SignaturePolicy (XML) of a XAdES level, in the elements the xades4j.policy beans read. */
	public static String xadesPolicy(int level, X509Certificate root, Date notBefore, Date notAfter) throws Exception {
		// The same trust point serves the signer and, from AD-RT on, the time-stamp authority.
		String trustPoint = "<pa:CertificateTrustPoint><pa:TrustPoint><ds:X509Certificate>" + Base64.getEncoder().encodeToString(root.getEncoded())
				+ "</ds:X509Certificate></pa:TrustPoint></pa:CertificateTrustPoint>";
		String endRevReq = "<pa:EndRevReq><pa:EnuRevReq>clrCheck</pa:EnuRevReq></pa:EndRevReq>";
		StringBuilder unsigned = new StringBuilder();
		for (String p : UNSIGNED_PROPS[level])
			unsigned.append("<pa:QPropertyID>").append(p).append("</pa:QPropertyID>");
		// Any whitespace or self-closing tag added to this text changes what the SignPolicyDigest
		// below covers, because that digest is computed over this string.
		String info = "<pa:SignPolicyInfo><pa:SignPolicyIdentifier><XAdES:Identifier Qualifier=\"OIDAsURN\">urn:oid:" + xadesOid(level)
				+ "</XAdES:Identifier></pa:SignPolicyIdentifier><pa:DateOfIssue>" + xmlDate(notBefore) + "</pa:DateOfIssue>"
				+ "<pa:PolicyIssuerName>CN=Test signature policies, O=ICP-Brasil, C=BR</pa:PolicyIssuerName><pa:FieldOfApplication>Test policy AD-"
				+ LEVELS[level] + " for XAdES signatures</pa:FieldOfApplication><pa:SignatureValidationPolicy><pa:SigningPeriod><pa:NotBefore>"
				+ xmlDate(notBefore) + "</pa:NotBefore><pa:NotAfter>" + xmlDate(notAfter) + "</pa:NotAfter></pa:SigningPeriod><pa:CommonRules>"
				+ "<pa:SignerAndVerifierRules><pa:SignerRules><pa:MandatedSignedQProperties><pa:QPropertyID>SigningCertificate</pa:QPropertyID>"
				+ "<pa:QPropertyID>SignaturePolicyIdentifier</pa:QPropertyID></pa:MandatedSignedQProperties><pa:MandatedUnsignedQProperties>" + unsigned
				+ "</pa:MandatedUnsignedQProperties><pa:MandatedCertificateRef>signerOnly</pa:MandatedCertificateRef>"
				+ "<pa:MandatedCertificateInfo>signerOnly</pa:MandatedCertificateInfo></pa:SignerRules><pa:VerifierRules>"
				+ "<pa:MandatedQUnsignedProperties></pa:MandatedQUnsignedProperties></pa:VerifierRules></pa:SignerAndVerifierRules><pa:SigningCertTrustCondition><pa:SignerTrustTrees>"
				+ trustPoint + "</pa:SignerTrustTrees><pa:SignerRevReq>" + endRevReq + "<pa:CACerts><pa:EnuRevReq>clrCheck</pa:EnuRevReq></pa:CACerts>"
				+ "</pa:SignerRevReq></pa:SigningCertTrustCondition>"
				+ (level > 0 ? "<pa:TimeStampTrustCondition><pa:TtsCertificateTrustTrees>" + trustPoint + "</pa:TtsCertificateTrustTrees><pa:TtsRevReq>"
						+ endRevReq + "</pa:TtsRevReq></pa:TimeStampTrustCondition>" : "")
				+ "<pa:AlgorithmConstraintSet><pa:SignerAlgConstraints><pa:AlgAndLength><pa:AlgId>http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"
				+ "</pa:AlgId><pa:MinKeyLength>2048</pa:MinKeyLength></pa:AlgAndLength></pa:SignerAlgConstraints></pa:AlgorithmConstraintSet>"
				+ "</pa:CommonRules><pa:CommitmentRules><pa:CommitmentRule><pa:SelCommitmentTypes><pa:SelCommitmentType><pa:Empty></pa:Empty>"
				+ "</pa:SelCommitmentType></pa:SelCommitmentTypes></pa:CommitmentRule></pa:CommitmentRules></pa:SignatureValidationPolicy>"
				+ "</pa:SignPolicyInfo>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pa:SignaturePolicy xmlns:pa=\"http://uri.etsi.org/2038/v1.1.1#\""
				+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:XAdES=\"http://uri.etsi.org/01903/v1.3.2#\">"
				+ "<pa:SignPolicyDigestAlg Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:Transforms>"
				+ "<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/></ds:Transforms>" + info
				// digest of the inclusive C14N of SignPolicyInfo: written without whitespace or empty-element tags, so that is the text
				// itself with the in-scope namespaces declared on it
				+ "<pa:SignPolicyDigest>" + Base64.getEncoder().encodeToString(sha256(info.replace("<pa:SignPolicyInfo>",
						"<pa:SignPolicyInfo xmlns:XAdES=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
								+ " xmlns:pa=\"http://uri.etsi.org/2038/v1.1.1#\">").getBytes(StandardCharsets.UTF_8)))
				+ "</pa:SignPolicyDigest></pa:SignaturePolicy>\n";
	}

	/** CMS SignedData (attached) of content, signed by cert/key with SHA-256 and RSA. */
	public static byte[] signedData(byte[] content, X509Certificate cert, PrivateKey key) throws Exception {
		// The content is embedded (encapsulate true), and the signer certificate goes into the
		// SignedData so the LPA can be checked without outside certificates.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return gen.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	public static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * An empty list yields an empty SEQUENCE, not an omitted field.
	 */
	private static DERSequence oids(List<String> oids) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (String oid : oids)
			v.add(new ASN1ObjectIdentifier(oid));
		return new DERSequence(v);
	}

	/**
	 * Drops milliseconds, so 12:00:00.750 is encoded as 12:00:00. Every DER time is then a whole
	 * second, and callers comparing dates must pass whole-second values.
	 */
	private static DERGeneralizedTime time(Date date) {
		return new DERGeneralizedTime(new Date(date.getTime() / 1000 * 1000));
	}

	/** The LPA date form util.DateUtil reads (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), written in UTC. */
	public static String xmlDate(Date date) {
		// The format is built on each call, since SimpleDateFormat keeps mutable state. The
		// literal 'Z' is only correct because the zone is set to UTC next.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
}
