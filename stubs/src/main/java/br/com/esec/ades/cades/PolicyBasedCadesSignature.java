// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.PolicyBasedCadesSignature (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.ades.cades.signingpolicy.ETSISecurityException;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;
import br.com.esec.ades.cades.signingpolicy.InvalidCertificateChainException;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.pkix.cms.CMSSignerInformation;
import br.com.esec.pkix.etsi.ETSIArchiveTimeStampTokenV2Attribute;
import br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute;
import br.com.esec.pkix.etsi.ETSISignaturePolicyAttribute;
import br.com.esec.pkix.etsi.ETSISignaturePolicyId;
import br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute;
import br.com.esec.pkix.tsp.TSPToken;
import br.com.esec.pkix.tsp.pool.TSAServer;
import br.com.esec.pkix.x509.AttributeList;
import br.com.esec.pkix.x509.CertificateSet;
import br.com.esec.pkix.x509.X509Attribute;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.CRLManagerInterface;

/**
 * Stand-in for the e-Sec SDK's PolicyBasedCadesSignature (the SDK itself can't be had): builds a CAdES
 * signer as an RFC 3125 signature policy mandates (signing-certificate(-v2), signature-policy identifier,
 * signing time; then signature time-stamp, complete references, values and archive time-stamp v2).
 * Revocation data are CRLs only: the OCSP repository is accepted but not used.
 */
public class PolicyBasedCadesSignature {

	private static final Logger logger = LoggerFactory.getLogger(PolicyBasedCadesSignature.class);

	private final ETSISignaturePolicy policy;
	private final String policyUri;
	private final CRLManagerInterface crlManager;
	private final IReferencedCRLRepository crlRepository;
	private final ISignerCertificateRepository certRepository;
	private final ETSISignaturePolicy.CommonRules rules;
	private String commitment;
	private String signingAlgorithm;
	private List<X509Certificate> chain;
	private TSAServer tsa;

	public PolicyBasedCadesSignature(ETSISignaturePolicy policy, String policyUri, CRLManagerInterface crlManager,
			IReferencedCRLRepository crlRepository, IReferencedOCSPRepository ocspRepository, ISignerCertificateRepository certRepository) {
		this.policy = policy;
		this.policyUri = policyUri;
		this.crlManager = crlManager;
		this.crlRepository = crlRepository;
		this.certRepository = certRepository;
		this.rules = policy.getValidationPolicy().getCommonRules();
	}

	/** Commitment type OID to add as commitment-type-indication; null adds none. */
	public void setCommitment(String commitmentTypeOid) {
		this.commitment = commitmentTypeOid;
	}

	/** The signature algorithm (JCA name); it must be one of the policy's signer algorithm constraints. */
	public void setSigningAlgorithm(String algorithm) throws UnsuportedAlgorithmException {
		try {
			if (!CadesSupport.allowed(rules.getAlgorithmConstraintSet().getSignerAlgorithmConstraints(), algorithm, 0))
				throw new UnsuportedAlgorithmException("Algorithm " + algorithm + " is not allowed by policy " + policy.getSignPolicyIdentifier());
		} catch (IllegalArgumentException e) {
			throw new UnsuportedAlgorithmException("Unknown algorithm " + algorithm, e);
		}
		this.signingAlgorithm = algorithm;
	}

	/**
	 * True when the chain ends in a root that is one of the policy's signer trust points (any root when
	 * the policy names none).
	 */
	public boolean checkChainCompliance(X509CertificateImpl[] certificateChain) throws NotCompleteCertificateChainException {
		if (certificateChain == null || certificateChain.length == 0 || !CadesSupport.selfSigned(certificateChain[certificateChain.length - 1]))
			throw new NotCompleteCertificateChainException("The certificate chain does not end in a self-signed root");
		for (int i = 0; i + 1 < certificateChain.length; i++)
			if (!certificateChain[i].getIssuerX500Principal().equals(certificateChain[i + 1].getSubjectX500Principal()))
				throw new NotCompleteCertificateChainException("The certificate chain is broken at " + certificateChain[i].getSubjectX500Principal());
		return isTrustPoint(certificateChain[certificateChain.length - 1], rules.getSignerTrustPoints());
	}

	static boolean isTrustPoint(X509Certificate root, List<X509Certificate> trustPoints) {
		if (trustPoints.isEmpty())
			return true;
		for (X509Certificate tp : trustPoints)
			if (tp.getSubjectX500Principal().equals(root.getSubjectX500Principal())
					&& Arrays.equals(tp.getPublicKey().getEncoded(), root.getPublicKey().getEncoded()))
				return true;
		return false;
	}

	/** True when the policy mandates a signature time-stamp. */
	public boolean tsaIsRequired() {
		return rules.getMandatedUnsignedAttr().contains(CadesSupport.SIGNATURE_TIME_STAMP);
	}

	/** The TSA for the time-stamps; may be null when none is configured. */
	public void addTSAConfiguration(TSAServer tsaServer) {
		this.tsa = tsaServer;
	}

	/** The signer chain (signer first); each certificate must be valid at the signing time and fit the key constraints. */
	public void setSignerCertificateChain(X509CertificateImpl[] certificateChain, Date signingTime) throws InvalidCertificateChainException {
		if (certificateChain == null || certificateChain.length == 0)
			throw new InvalidCertificateChainException("No signer certificate");
		for (X509CertificateImpl c : certificateChain) {
			try {
				c.checkValidity(signingTime);
			} catch (GeneralSecurityException e) {
				throw new InvalidCertificateChainException("Certificate " + c.getSubjectX500Principal() + " is not valid at " + signingTime, e);
			}
		}
		if (signingAlgorithm != null && !CadesSupport.allowed(rules.getAlgorithmConstraintSet().getSignerAlgorithmConstraints(),
				signingAlgorithm, CadesSupport.keyBits(certificateChain[0].getPublicKey())))
			throw new InvalidCertificateChainException("The signer key is shorter than the policy allows");
		this.chain = new ArrayList<X509Certificate>(Arrays.asList(certificateChain));
	}

	/** Adds the mandated signed attributes (contentType and messageDigest are left to the encoder). */
	public void addMandatoryAttributes(CMSSignerInformation signer) throws PolicyBaseSigningException {
		if (chain == null)
			throw new PolicyBaseSigningException("The signer certificate chain is not set");
		AttributeList signed = signer.getSignedAttributes();
		try {
			if (rules.getMandatedSignedAttr().contains(CadesSupport.SIGNING_CERTIFICATE))
				signed.addAttribute(new X509Attribute(CadesSupport.SIGNING_CERTIFICATE, signingCertificate()));
			else
				signed.addAttribute(new X509Attribute(CadesSupport.SIGNING_CERTIFICATE_V2, signingCertificateV2()));
			signed.addAttribute(new ETSISignaturePolicyAttribute(new ETSISignaturePolicyId(policy.getSignPolicyIdentifier().toString(),
					policy.getSignPolicyHashAlg(), policy.getPolicyDocumentHash(), policyUri)));
		} catch (GeneralSecurityException | ETSISecurityException e) {
			throw new PolicyBaseSigningException("Cannot build the mandated signed attributes: " + e.getMessage(), e);
		}
		for (String oid : rules.getMandatedSignedAttr()) {
			if (!Arrays.asList(CadesSupport.CONTENT_TYPE, CadesSupport.MESSAGE_DIGEST, CadesSupport.SIGNING_TIME, CadesSupport.SIGNING_CERTIFICATE,
					CadesSupport.SIGNING_CERTIFICATE_V2, CadesSupport.SIG_POLICY_ID).contains(oid)
					&& !(CadesSupport.COMMITMENT_TYPE.equals(oid) && commitment != null))
				throw new PolicyBaseSigningException("The policy mandates the signed attribute " + oid + ", which is not supported");
		}
	}

	/** The certificates the signing-certificate attribute references: the signer, or the whole path (mandatedCertificateRef). */
	private List<X509Certificate> referencedCertificates() {
		return rules.getMandatedCertificateRef() == ETSISignaturePolicy.CERT_FULL_PATH ? chain : chain.subList(0, 1);
	}

	private static IssuerSerial issuerSerial(X509Certificate c) {
		return new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(c.getIssuerX500Principal().getEncoded()))), c.getSerialNumber());
	}

	private SigningCertificateV2 signingCertificateV2() throws GeneralSecurityException {
		AlgorithmIdentifier alg = CadesSupport.digestAlgId(getDigestAlgorithm());
		List<ESSCertIDv2> ids = new ArrayList<ESSCertIDv2>();
		for (X509Certificate c : referencedCertificates())
			ids.add(new ESSCertIDv2(alg, CadesSupport.digest(getDigestAlgorithm(), c.getEncoded()), issuerSerial(c)));
		return new SigningCertificateV2(ids.toArray(new ESSCertIDv2[0]));
	}

	private SigningCertificate signingCertificate() throws GeneralSecurityException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Certificate c : referencedCertificates())
			v.add(new ESSCertID(CadesSupport.digest("SHA-1", c.getEncoded()), issuerSerial(c)));
		return SigningCertificate.getInstance(new DERSequence(new DERSequence(v)));
	}

	/** Adds the signing time, which must lie in the policy's signing period, and the commitment type if set. */
	public void addOptionalSignedAttributes(CMSSignerInformation signer, SigningTimeAttribute signingTime) throws PolicyBaseSigningException {
		checkSigningPeriod(policy, signingTime.getSigningTime());
		signer.getSignedAttributes().addAttribute(signingTime);
		if (commitment != null)
			signer.getSignedAttributes().addAttribute(new ETSICommitmentTypeAttribute(commitment));
	}

	static void checkSigningPeriod(ETSISignaturePolicy policy, Date time) throws PolicyBaseSigningException {
		ETSISignaturePolicy.ValidationPolicy vp = policy.getValidationPolicy();
		if (time.before(vp.getNotBefore()) || (vp.getNotAfter() != null && time.after(vp.getNotAfter())))
			throw new PolicyBaseSigningException("Signing time " + time + " is outside the signing period of policy " + policy.getSignPolicyIdentifier());
	}

	/** JCA digest name: that of the signing algorithm, else of the policy's first signer algorithm constraint. */
	public String getDigestAlgorithm() {
		String alg = signingAlgorithm;
		if (alg == null) {
			List<?> c = rules.getAlgorithmConstraintSet().getSignerAlgorithmConstraints();
			if (c.isEmpty())
				return "SHA-256";
			alg = new org.bouncycastle.operator.DefaultAlgorithmNameFinder().getAlgorithmName(
					new org.bouncycastle.asn1.ASN1ObjectIdentifier(((br.com.esec.ades.cades.signingpolicy.ETSIAlgAndLength) c.get(0)).getAlgID().toString()));
		}
		if (alg.toUpperCase().startsWith("SHA") && !alg.toUpperCase().contains("WITH"))
			return CadesSupport.digestName(CadesSupport.digestAlgId(alg));
		AlgorithmIdentifier sig = new org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder().find(alg);
		return CadesSupport.digestName(new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder().find(sig));
	}

	/** Adds the signer chain to the message: the whole path, or only the signer when the policy asks for signerOnly. */
	public void addCertificates(SignedMessageCMSInterface message) {
		CertificateSet set = message.getCertificates();
		if (set == null) {
			set = new CertificateSet();
			message.setCertificateSet(set);
		}
		List<X509Certificate> add = rules.getMandatedCertificateInfo() == ETSISignaturePolicy.CERT_SIGNER_ONLY ? chain.subList(0, 1) : chain;
		for (X509Certificate c : add) {
			boolean present = false;
			for (X509Certificate have : set)
				present |= have.equals(c);
			if (!present)
				set.addCertificate(c);
		}
	}

	public ETSISignaturePolicy getSignPolicy() {
		return policy;
	}

	/**
	 * Adds the unsigned attributes the policy mandates, after signing: signature time-stamp (TSA),
	 * complete certificate/revocation references and values, and the archive time-stamp v2 over content
	 * (needed when the message is detached) and message.
	 */
	public void addMandatoryUnsignedAttributes(SignedMessageCMSInterface message, CMSSignerInformation signer, ByteSource content, Date signingTime)
			throws Exception {
		addUnsignedAttributes(message, signer, content, signingTime, rules.getMandatedUnsignedAttr());
	}

	/** Adds the listed unsigned attributes that the signer does not carry yet, in the order CAdES builds them. */
	void addUnsignedAttributes(SignedMessageCMSInterface message, SignerInformationInterface signer, ByteSource content, Date at, Collection<String> wanted)
			throws Exception {
		AttributeList unsigned = signer.getUnauthenticatedAttributes();
		if (unsigned == null) {
			unsigned = new AttributeList();
			signer.setUnauthenticatedAttributes(unsigned);
		}
		byte[] signatureValue = signer.getEncryptedDigest();
		if (signatureValue == null)
			throw new PolicyBaseSigningException("The signer is not signed yet");
		if (want(wanted, unsigned, CadesSupport.SIGNATURE_TIME_STAMP))
			unsigned.addAttribute(new ETSISignatureTimeStampTokenAttribute(timeStamp(signatureValue)));
		List<X509CRL> crls = null;
		if (want(wanted, unsigned, CadesSupport.CERTIFICATE_REFS)) {
			ASN1EncodableVector refs = new ASN1EncodableVector();
			AlgorithmIdentifier sha256 = CadesSupport.digestAlgId("SHA-256");
			for (X509Certificate c : chain.subList(1, chain.size())) {
				refs.add(new OtherCertID(sha256, CadesSupport.digest("SHA-256", c.getEncoded()), issuerSerial(c)));
				if (certRepository != null)
					certRepository.addCertificate(c);
			}
			unsigned.addAttribute(new X509Attribute(CadesSupport.CERTIFICATE_REFS, new DERSequence(refs)));
		}
		if (want(wanted, unsigned, CadesSupport.REVOCATION_REFS)) {
			crls = revocationData(at);
			List<CrlOcspRef> refs = new ArrayList<CrlOcspRef>();
			AlgorithmIdentifier sha256 = CadesSupport.digestAlgId("SHA-256");
			for (X509CRL crl : crls) {
				CrlIdentifier id = new CrlIdentifier(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()), new ASN1UTCTime(crl.getThisUpdate()),
						crlNumber(crl));
				CrlValidatedID vid = new CrlValidatedID(new OtherHash(new OtherHashAlgAndValue(sha256, new DEROctetString(CadesSupport.digest("SHA-256", crl.getEncoded())))), id);
				refs.add(new CrlOcspRef(new CrlListID(new CrlValidatedID[] { vid }), null, null));
				if (crlRepository != null)
					crlRepository.addCRL(crl);
			}
			unsigned.addAttribute(new X509Attribute(CadesSupport.REVOCATION_REFS, new CompleteRevocationRefs(refs.toArray(new CrlOcspRef[0]))));
		}
		if (want(wanted, unsigned, CadesSupport.CERT_VALUES)) {
			ASN1EncodableVector values = new ASN1EncodableVector();
			for (X509Certificate c : chain.subList(1, chain.size()))
				values.add(Certificate.getInstance(c.getEncoded()));
			unsigned.addAttribute(new X509Attribute(CadesSupport.CERT_VALUES, new DERSequence(values)));
		}
		if (want(wanted, unsigned, CadesSupport.REVOCATION_VALUES)) {
			if (crls == null)
				crls = revocationData(at);
			List<CertificateList> values = new ArrayList<CertificateList>();
			for (X509CRL crl : crls)
				values.add(CertificateList.getInstance(crl.getEncoded()));
			unsigned.addAttribute(new X509Attribute(CadesSupport.REVOCATION_VALUES, new RevocationValues(values.toArray(new CertificateList[0]), null, null)));
		}
		if (want(wanted, unsigned, CadesSupport.ESC_TIME_STAMP) || want(wanted, unsigned, CadesSupport.CERT_CRL_TIME_STAMP)) {
			SignerInfo si = CadesSupport.findSignerInfo(CadesSupport.encoded(message), signatureValue);
			if (want(wanted, unsigned, CadesSupport.ESC_TIME_STAMP))
				unsigned.addAttribute(new X509Attribute(CadesSupport.ESC_TIME_STAMP, tokenValue(timeStamp(CadesSupport.refsTimeStampData(si, true)))));
			if (want(wanted, unsigned, CadesSupport.CERT_CRL_TIME_STAMP))
				unsigned.addAttribute(new X509Attribute(CadesSupport.CERT_CRL_TIME_STAMP, tokenValue(timeStamp(CadesSupport.refsTimeStampData(si, false)))));
		}
		if (wanted.contains(CadesSupport.ARCHIVE_TIME_STAMP_V2)) {
			CMSSignedData sd = CadesSupport.encoded(message);
			SignerInfo si = CadesSupport.findSignerInfo(sd, signatureValue);
			byte[] external = content == null ? null : CadesSupport.readAll(content);
			if (sd.getSignedContent() == null && external == null)
				throw new PolicyBaseSigningException("The archive time-stamp of a detached signature needs the signed content");
			unsigned.addAttribute(new ETSIArchiveTimeStampTokenV2Attribute(timeStamp(CadesSupport.archiveData(sd, si, external))));
		}
		for (String oid : wanted)
			if (unsigned.getAttribute(oid) == null)
				throw new PolicyBaseSigningException("The policy mandates the unsigned attribute " + oid + ", which is not supported");
	}

	private static boolean want(Collection<String> wanted, AttributeList unsigned, String oid) {
		return wanted.contains(oid) && unsigned.getAttribute(oid) == null;
	}

	private TSPToken timeStamp(byte[] data) throws GeneralSecurityException, IOException, PolicyBaseSigningException {
		if (tsa == null)
			throw new PolicyBaseSigningException("The signature policy requires a time-stamp, but no TSA is configured");
		return tsa.requestToken(data);
	}

	private static ASN1Primitive tokenValue(TSPToken token) throws IOException {
		return ASN1Primitive.fromByteArray(token.getEncoded());
	}

	private static BigInteger crlNumber(X509CRL crl) {
		byte[] ext = crl.getExtensionValue(Extension.cRLNumber.getId());
		if (ext == null)
			return null;
		return ASN1Integer.getInstance(org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()).getValue();
	}

	/**
	 * One CRL for each certificate of the path that the policy wants checked (the root, as trust anchor,
	 * is left out). A missing CRL is an error unless the policy says noCheck.
	 */
	private List<X509CRL> revocationData(Date at) throws PolicyBaseSigningException {
		List<X509CRL> known = crlRepository == null ? new ArrayList<X509CRL>() : crlRepository.getCRLs();
		List<X509CRL> crls = new ArrayList<X509CRL>();
		for (int i = 0; i + 1 < chain.size(); i++) {
			int req = i == 0 ? rules.getEndCertRevReq() : rules.getCaCertsRevReq();
			X509CRL crl = CadesSupport.findCRL(chain.get(i), chain.get(i + 1), at, freshFirst(known), crlManager);
			if (crl == null && req != CadesSupport.NO_CHECK)
				throw new PolicyBaseSigningException("No CRL found for " + chain.get(i).getSubjectX500Principal());
			if (crl != null && !crls.contains(crl))
				crls.add(crl);
			if (crl != null && crl.isRevoked(chain.get(i)))
				throw new PolicyBaseSigningException("Certificate " + chain.get(i).getSubjectX500Principal() + " is revoked");
		}
		logger.debug("{} CRL(s) for the complete revocation data", crls.size());
		return crls;
	}

	/** Repository CRLs still current; older ones give way to the CRL manager. */
	private static List<X509CRL> freshFirst(List<X509CRL> known) {
		List<X509CRL> fresh = new ArrayList<X509CRL>();
		Date now = new Date();
		for (X509CRL c : known)
			if (c.getNextUpdate() == null || c.getNextUpdate().after(now))
				fresh.add(c);
		return fresh;
	}

	/** The signer chain set by setSignerCertificateChain (for the verifier's completion). */
	void setChain(List<X509Certificate> chain) {
		this.chain = chain;
	}
}
