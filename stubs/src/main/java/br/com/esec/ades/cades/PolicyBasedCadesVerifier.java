// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.PolicyBasedCadesVerifier (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkix.tsp.pool.TSAServer;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.manager.CertificateManager;

/**
 * Stand-in for the e-Sec SDK's PolicyBasedCadesVerifier (the SDK itself can't be had): checks a CAdES
 * signer against an RFC 3125 signature policy, and completes its mandated unsigned attributes.
 */
public class PolicyBasedCadesVerifier {

	private static final Logger logger = LoggerFactory.getLogger(PolicyBasedCadesVerifier.class);

	private final CertificateManager trust;
	private final CRLManagerInterface crlManager;
	private final IReferencedCRLRepository crlRepository;
	private final IReferencedOCSPRepository ocspRepository;
	private final ISignerCertificateRepository certRepository;
	private TSAServer tsa;
	private boolean detached;

	public PolicyBasedCadesVerifier(CertificateManager trust, CRLManagerInterface crlManager, IReferencedCRLRepository crlRepository,
			IReferencedOCSPRepository ocspRepository, ISignerCertificateRepository certRepository) {
		this.trust = trust;
		this.crlManager = crlManager;
		this.crlRepository = crlRepository;
		this.ocspRepository = ocspRepository;
		this.certRepository = certRepository;
	}

	/**
	 * Checks the signer: signature and message digest, signature-policy identifier, signing certificate,
	 * mandated attributes, signing period, algorithms, certificate path and revocation, time-stamps.
	 *
	 * @param content the signed content when the message is detached, else null
	 */
	public PolicyBasedCadesVerificationResult verify(SignedMessageCMSInterface message, SignerInformationInterface signer, ByteSource content,
			ETSISignaturePolicy policy, TSAServer tsaServer, boolean detached) throws Exception {
		this.tsa = tsaServer;
		this.detached = detached;
		PolicyBasedCadesVerificationResult result = new PolicyBasedCadesVerificationResult();
		ETSISignaturePolicy.CommonRules rules = policy.getValidationPolicy().getCommonRules();
		JcaX509CertificateConverter conv = new JcaX509CertificateConverter();

		CMSSignedData sd = CadesSupport.encoded(message);
		byte[] external = content == null ? null : CadesSupport.readAll(content);
		if (sd.getSignedContent() == null && external != null)
			sd = new CMSSignedData(new CMSProcessableByteArray(external), sd.getEncoded());
		SignerInfo asn1 = CadesSupport.findSignerInfo(sd, signer.getEncryptedDigest());
		SignerInformation bcSigner = null;
		for (SignerInformation s : sd.getSignerInfos().getSigners())
			if (MessageDigest.isEqual(s.getSignature(), signer.getEncryptedDigest()))
				bcSigner = s;

		// certificate pool: message, certificate-values, repository, trusted certificates
		List<X509Certificate> pool = new ArrayList<X509Certificate>();
		X509Certificate signerCert = null;
		for (Object h : sd.getCertificates().getMatches(null)) {
			X509Certificate c = conv.getCertificate((X509CertificateHolder) h);
			pool.add(c);
			if (bcSigner.getSID().match(h))
				signerCert = c;
		}
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.CERT_VALUES))
			for (ASN1Encodable e : ASN1Sequence.getInstance(CadesSupport.value(a)))
				pool.add(CadesSupport.certificate(e.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
		if (certRepository != null)
			pool.addAll(certRepository.getCertificates());
		List<X509Certificate> trusted = trustedCertificates();
		pool.addAll(trusted);
		if (signerCert == null) {
			for (X509Certificate c : pool)
				if (bcSigner.getSID().match(new X509CertificateHolder(c.getEncoded())))
					signerCert = c;
		}
		if (signerCert == null) {
			result.fail("Signer certificate not found");
			return result;
		}

		// signature and message digest
		if (sd.getSignedContent() == null) {
			result.fail("The signed content is needed to verify a detached signature");
		} else {
			try {
				if (!bcSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)))
					result.fail("Invalid signature");
			} catch (Exception e) {
				result.fail("Invalid signature: " + e.getMessage());
			}
		}

		Set<String> signedTypes = CadesSupport.types(asn1.getAuthenticatedAttributes());
		Set<String> unsignedTypes = CadesSupport.types(asn1.getUnauthenticatedAttributes());

		// signature-policy identifier
		List<Attribute> spid = CadesSupport.attributes(asn1.getAuthenticatedAttributes(), CadesSupport.SIG_POLICY_ID);
		if (spid.isEmpty()) {
			result.fail("No signature-policy identifier");
		} else {
			org.bouncycastle.asn1.esf.SignaturePolicyId id = SignaturePolicyIdentifier.getInstance(CadesSupport.value(spid.get(0))).getSignaturePolicyId();
			if (id == null || !id.getSigPolicyId().getId().equals(policy.getSignPolicyIdentifier().toString())) {
				result.fail("The signature-policy identifier does not name policy " + policy.getSignPolicyIdentifier());
			} else {
				byte[] hash = id.getSigPolicyHash().getHashValue().getOctets();
				String alg = CadesSupport.digestName(id.getSigPolicyHash().getHashAlgorithm());
				byte[] doc = policy.getEncoded();
				if (!MessageDigest.isEqual(hash, CadesSupport.digest(alg, doc)) && !MessageDigest.isEqual(hash, CadesSupport.digest(alg, contents(doc))))
					result.fail("The signature-policy hash does not match the policy document");
			}
		}

		// signing certificate
		checkSigningCertificate(result, asn1, signerCert);

		// mandated signed attributes
		for (String oid : rules.getMandatedSignedAttr())
			if (!signedTypes.contains(oid))
				result.fail("Mandated signed attribute " + oid + " is missing");

		// signing period
		Date signingTime = null;
		List<Attribute> st = CadesSupport.attributes(asn1.getAuthenticatedAttributes(), CadesSupport.SIGNING_TIME);
		if (!st.isEmpty())
			signingTime = Time.getInstance(CadesSupport.value(st.get(0))).getDate();
		try {
			PolicyBasedCadesSignature.checkSigningPeriod(policy, signingTime == null ? new Date() : signingTime);
		} catch (PolicyBaseSigningException e) {
			result.fail(e.getMessage());
		}

		// algorithm constraints
		String sigAlg = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(asn1.getDigestAlgorithm(), asn1.getDigestEncryptionAlgorithm());
		if (!CadesSupport.allowed(rules.getAlgorithmConstraintSet().getSignerAlgorithmConstraints(), sigAlg, CadesSupport.keyBits(signerCert.getPublicKey())))
			result.fail("Algorithm " + sigAlg + " or key length is not allowed by the policy");

		// signature time-stamps: the earliest gives the reference time of the path checks
		Date tsTime = null;
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.SIGNATURE_TIME_STAMP)) {
			TimeStampToken tst = checkToken(result, a, asn1.getEncryptedDigest().getOctets(), rules, "signature time-stamp");
			if (tst != null) {
				Date gen = tst.getTimeStampInfo().getGenTime();
				if (tsTime == null || gen.before(tsTime))
					tsTime = gen;
				if (signingTime != null && rules.getSignatureTimestampDelay() != null
						&& gen.getTime() - signingTime.getTime() > rules.getSignatureTimestampDelay() * 1000)
					result.fail("The signature time-stamp is later than the policy's signatureTimestampDelay");
			}
		}

		Date refTime = tsTime != null ? tsTime : signingTime != null ? signingTime : new Date();

		// certificate path and revocation
		List<X509Certificate> chain = CadesSupport.buildChain(signerCert, pool);
		result.setChain(chain);
		X509Certificate root = chain.get(chain.size() - 1);
		if (!CadesSupport.selfSigned(root))
			result.fail("Certificate path incomplete: issuer of " + root.getSubjectX500Principal() + " not found");
		else if (rules.getSignerTrustPoints().isEmpty() ? !trusted.contains(root) : !PolicyBasedCadesSignature.isTrustPoint(root, rules.getSignerTrustPoints()))
			result.fail("The root " + root.getSubjectX500Principal() + " is not a trust point of the policy");
		List<X509CRL> known = new ArrayList<X509CRL>();
		for (Object h : sd.getCRLs().getMatches(null))
			known.add(new JcaX509CRLConverter().getCRL((X509CRLHolder) h));
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.REVOCATION_VALUES))
			for (CertificateList cl : RevocationValues.getInstance(CadesSupport.value(a)).getCrlVals())
				known.add(CadesSupport.crl(cl.getEncoded(ASN1Encoding.DER)));
		if (crlRepository != null)
			known.addAll(crlRepository.getCRLs());
		List<X509CRL> used = new ArrayList<X509CRL>();
		for (int i = 0; i < chain.size(); i++) {
			X509Certificate c = chain.get(i);
			try {
				c.checkValidity(refTime);
			} catch (GeneralSecurityException e) {
				result.fail("Certificate " + c.getSubjectX500Principal() + " is not valid at " + refTime);
			}
			if (i + 1 >= chain.size() || (i == 0 ? rules.getEndCertRevReq() : rules.getCaCertsRevReq()) == CadesSupport.NO_CHECK)
				continue;
			X509CRL crl = CadesSupport.findCRL(c, chain.get(i + 1), refTime, known, crlManager);
			if (crl == null) {
				result.fail("No revocation information for " + c.getSubjectX500Principal());
				continue;
			}
			used.add(crl);
			X509CRLEntry entry = crl.getRevokedCertificate(c);
			if (entry != null && !entry.getRevocationDate().after(refTime))
				result.fail("Certificate " + c.getSubjectX500Principal() + " was revoked on " + entry.getRevocationDate());
		}

		// complete references
		checkReferences(result, asn1, chain, known, used);

		// mandated unsigned attributes
		Set<String> mandated = new LinkedHashSet<String>(rules.getMandatedUnsignedAttr());
		mandated.addAll(rules.getVerifierMandatedUnsignedAttr());
		for (String oid : mandated) {
			if (!unsignedTypes.contains(oid)) {
				result.setMissingUnsignedAttributes();
				result.fail("Mandated unsigned attribute " + oid + " is missing");
			}
		}

		// CAdES-X and archive time-stamps
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.ESC_TIME_STAMP))
			checkToken(result, a, CadesSupport.refsTimeStampData(asn1, true), rules, "CAdES-C time-stamp");
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.CERT_CRL_TIME_STAMP))
			checkToken(result, a, CadesSupport.refsTimeStampData(asn1, false), rules, "certificate and CRL time-stamp");
		List<Attribute> archives = CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.ARCHIVE_TIME_STAMP_V2);
		if (!archives.isEmpty()) {
			// a detached signature was time-stamped without eContent, though the caller may have put its content back in the message
			byte[] data = CadesSupport.archiveData(detached && external != null ? CadesSupport.withoutContent(sd) : sd, asn1,
					sd.getSignedContent() == null ? null : external);
			for (Attribute a : archives)
				checkToken(result, a, data, rules, "archive time-stamp");
		}
		logger.debug("Policy verification of {}: {} failure(s)", signerCert.getSubjectX500Principal(), result.getDetectedFailure().length);
		return result;
	}

	/** Adds the mandated unsigned attributes the signer lacks (time-stamps from the TSA given to verify), then verifies again. */
	public PolicyBasedCadesVerificationResult completeMessage(PolicyBasedCadesVerificationResult result, ETSISignaturePolicy policy,
			SignerInformationInterface signer, SignedMessageCMSInterface message, ByteSource content) throws Exception {
		if (!result.isMissingUnsignedAttributes() || result.getChain() == null)
			return result;
		ETSISignaturePolicy.CommonRules rules = policy.getValidationPolicy().getCommonRules();
		Set<String> mandated = new LinkedHashSet<String>(rules.getMandatedUnsignedAttr());
		mandated.addAll(rules.getVerifierMandatedUnsignedAttr());
		PolicyBasedCadesSignature completer = new PolicyBasedCadesSignature(policy, policy.getPolicyURL(), crlManager, crlRepository, ocspRepository,
				certRepository);
		completer.addTSAConfiguration(tsa);
		completer.setChain(result.getChain());
		completer.addUnsignedAttributes(message, signer, content, new Date(), mandated);
		PolicyBasedCadesVerificationResult completed = verify(message, signer, content, policy, tsa, detached);
		completed.setCompleted();
		return completed;
	}

	/** The DER policy value without its outer type and length (the other form of sigPolicyHash input). */
	private static byte[] contents(byte[] policy) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (ASN1Encodable e : ASN1Sequence.getInstance(policy))
			out.write(e.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		return out.toByteArray();
	}

	private void checkSigningCertificate(PolicyBasedCadesVerificationResult result, SignerInfo asn1, X509Certificate signerCert) throws Exception {
		List<Attribute> v2 = CadesSupport.attributes(asn1.getAuthenticatedAttributes(), CadesSupport.SIGNING_CERTIFICATE_V2);
		List<Attribute> v1 = CadesSupport.attributes(asn1.getAuthenticatedAttributes(), CadesSupport.SIGNING_CERTIFICATE);
		byte[] hash, expected;
		if (!v2.isEmpty()) {
			ESSCertIDv2 id = SigningCertificateV2.getInstance(CadesSupport.value(v2.get(0))).getCerts()[0];
			hash = id.getCertHash();
			expected = CadesSupport.digest(CadesSupport.digestName(id.getHashAlgorithm()), signerCert.getEncoded());
		} else if (!v1.isEmpty()) {
			ESSCertID id = SigningCertificate.getInstance(CadesSupport.value(v1.get(0))).getCerts()[0];
			hash = id.getCertHash();
			expected = CadesSupport.digest("SHA-1", signerCert.getEncoded());
		} else {
			result.fail("No signing-certificate attribute");
			return;
		}
		if (!MessageDigest.isEqual(hash, expected))
			result.fail("The signing-certificate attribute does not match the signer certificate");
	}

	/** Every certificate and CRL the complete references name must be known. */
	private static void checkReferences(PolicyBasedCadesVerificationResult result, SignerInfo asn1, List<X509Certificate> chain, List<X509CRL> known,
			List<X509CRL> used) throws Exception {
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.CERTIFICATE_REFS)) {
			for (ASN1Encodable e : ASN1Sequence.getInstance(CadesSupport.value(a))) {
				OtherCertID ref = OtherCertID.getInstance(e);
				String alg = CadesSupport.digestName(ref.getAlgorithmHash());
				boolean found = false;
				for (X509Certificate c : chain)
					found |= MessageDigest.isEqual(ref.getCertHash(), CadesSupport.digest(alg, c.getEncoded()));
				if (!found)
					result.fail("A complete-certificate-reference names a certificate outside the signer's path");
			}
		}
		List<X509CRL> all = new ArrayList<X509CRL>(known);
		all.addAll(used);
		for (Attribute a : CadesSupport.attributes(asn1.getUnauthenticatedAttributes(), CadesSupport.REVOCATION_REFS)) {
			for (CrlOcspRef ref : CompleteRevocationRefs.getInstance(CadesSupport.value(a)).getCrlOcspRefs()) {
				if (ref.getCrlids() == null)
					continue;
				for (CrlValidatedID id : ref.getCrlids().getCrls()) {
					org.bouncycastle.asn1.esf.OtherHash h = id.getCrlHash();
					String alg = CadesSupport.digestName(h.getHashAlgorithm());
					boolean found = false;
					for (X509CRL c : all)
						found |= MessageDigest.isEqual(h.getHashValue(), CadesSupport.digest(alg, c.getEncoded()));
					if (!found)
						result.fail("A complete-revocation-reference names an unknown CRL");
				}
			}
		}
	}

	/** Checks a time-stamp attribute: token signature, TSA trust, and imprint over data. Returns the token when readable. */
	private TimeStampToken checkToken(PolicyBasedCadesVerificationResult result, Attribute attribute, byte[] data, ETSISignaturePolicy.CommonRules rules,
			String what) {
		try {
			TimeStampToken tst = new TimeStampToken(new CMSSignedData(CadesSupport.value(attribute).getEncoded(ASN1Encoding.DER)));
			String alg = CadesSupport.digestName(tst.getTimeStampInfo().getHashAlgorithm());
			if (!MessageDigest.isEqual(tst.getTimeStampInfo().getMessageImprintDigest(), CadesSupport.digest(alg, data)))
				result.fail("The " + what + " does not cover this signature");
			List<X509Certificate> tsaPool = new ArrayList<X509Certificate>();
			X509Certificate tsaCert = null;
			for (Object h : tst.getCertificates().getMatches(null)) {
				X509Certificate c = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) h);
				tsaPool.add(c);
				if (tst.getSID().match(h))
					tsaCert = c;
			}
			if (tsaCert == null) {
				result.fail("The " + what + " carries no TSA certificate");
				return tst;
			}
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
			tsaPool.addAll(rules.getTsaTrustPoints());
			tsaPool.addAll(trustedCertificates());
			List<X509Certificate> path = CadesSupport.buildChain(tsaCert, tsaPool);
			X509Certificate root = path.get(path.size() - 1);
			boolean trustedRoot = CadesSupport.selfSigned(root) && (rules.getTsaTrustPoints().isEmpty() ? trustedCertificates().contains(root)
					: PolicyBasedCadesSignature.isTrustPoint(root, rules.getTsaTrustPoints()));
			if (!trustedRoot)
				result.fail("The TSA of the " + what + " is not trusted");
			return tst;
		} catch (Exception e) {
			result.fail("Invalid " + what + ": " + e.getMessage());
			return null;
		}
	}

	private List<X509Certificate> trustedCertificates() {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		if (trust == null)
			return list;
		try {
			for (String domain : trust.domains())
				for (X509Certificate c : trust.getCertificates(domain))
					list.add(c);
		} catch (Exception e) {
			logger.debug("Cannot read the trusted certificates: {}", e.toString());
		}
		return list;
	}
}
