// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy (the SDK itself can't be had).
package br.com.esec.ades.cades.signingpolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import br.com.esec.asn1.EncodingException;

/**
 * Stand-in for the e-Sec SDK's ETSISignaturePolicy (the SDK itself can't be had): a signature
 * policy document in the DER form of RFC 3125 (ICP-Brasil PA_AD_*.der), parsed with BouncyCastle's
 * ASN.1 primitives. Tagged fields are read as the RFC's EXPLICIT tags (IMPLICIT ones are taken too).
 */
public class ETSISignaturePolicy {

	/** RFC 3125 CertRefReq / CertInfoReq values. */
	public static final int CERT_NONE = 0, CERT_SIGNER_ONLY = 1, CERT_FULL_PATH = 2;

	private final byte[] encoded;
	private final AlgorithmIdentifier signPolicyHashAlg;
	private final byte[] signPolicyInfo;
	private final byte[] signPolicyHash;
	private final String signPolicyIdentifier;
	private final ValidationPolicy validationPolicy;
	private String policyURL;

	/** Parses a DER SignaturePolicy. */
	public ETSISignaturePolicy(byte[] policy) throws ETSISignaturePolicyException, ETSISecurityException, EncodingException {
		if (policy == null)
			throw new ETSISignaturePolicyException("Signature policy is null");
		this.encoded = policy.clone();
		ASN1Sequence info;
		try {
			ASN1Sequence sp = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
			signPolicyHashAlg = AlgorithmIdentifier.getInstance(sp.getObjectAt(0));
			info = ASN1Sequence.getInstance(sp.getObjectAt(1));
			signPolicyHash = sp.size() > 2 ? ASN1OctetString.getInstance(sp.getObjectAt(2)).getOctets() : null;
			signPolicyIdentifier = ASN1ObjectIdentifier.getInstance(info.getObjectAt(0)).getId();
			validationPolicy = new ValidationPolicy(ASN1Sequence.getInstance(info.getObjectAt(4)));
		} catch (IOException | ParseException | CertificateException | RuntimeException e) {
			throw new ETSISignaturePolicyException("Invalid signature policy: " + e.getMessage(), e);
		}
		try {
			signPolicyInfo = info.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new EncodingException("Cannot encode signPolicyInfo", e);
		}
		digest(signPolicyHashAlg, new byte[0]); // fails early on an unknown hash algorithm
	}

	/** Digest of data with the given algorithm (BouncyCastle digest calculator over the JCA). */
	static byte[] digest(AlgorithmIdentifier alg, byte[] data) throws ETSISecurityException {
		try {
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
			org.bouncycastle.operator.DigestCalculator dc = dcp.get(alg);
			dc.getOutputStream().write(data);
			dc.getOutputStream().close();
			return dc.getDigest();
		} catch (OperatorCreationException | IOException e) {
			throw new ETSISecurityException("Unsupported policy hash algorithm " + alg.getAlgorithm().getId(), e);
		}
	}

	/** True when signPolicyHash is the hash of the DER signPolicyInfo (or is absent). */
	public boolean verifyIntegrity() throws ETSISecurityException {
		if (signPolicyHash == null)
			return true;
		return MessageDigest.isEqual(signPolicyHash, digest(signPolicyHashAlg, signPolicyInfo));
	}

	/** The policy OID (signPolicyInfo.signPolicyIdentifier). */
	public br.com.esec.asn1.ASN1ObjectIdentifier getSignPolicyIdentifier() {
		return new br.com.esec.asn1.ASN1ObjectIdentifier(signPolicyIdentifier);
	}

	/** The SPURI qualifier under which this policy is published. */
	public void setPolicyURL(String url) throws ETSISignaturePolicyException {
		try {
			new URI(url);
		} catch (URISyntaxException | NullPointerException e) {
			throw new ETSISignaturePolicyException("Invalid policy URL: " + url, e);
		}
		this.policyURL = url;
	}

	public String getPolicyURL() {
		return policyURL;
	}

	/** The whole policy document as read. */
	public byte[] getEncoded() {
		return encoded.clone();
	}

	/** Hash of the whole document with signPolicyHashAlg, as the sigPolicyId attribute carries it. */
	public byte[] getPolicyDocumentHash() throws ETSISecurityException {
		return digest(signPolicyHashAlg, encoded);
	}

	public AlgorithmIdentifier getSignPolicyHashAlg() {
		return signPolicyHashAlg;
	}

	public ValidationPolicy getValidationPolicy() {
		return validationPolicy;
	}

	/** Content of a [n] tagged field, EXPLICIT as RFC 3125 writes it, or IMPLICIT. */
	private static ASN1Sequence taggedSequence(ASN1TaggedObject t) {
		return t.isExplicit() ? ASN1Sequence.getInstance(t.getExplicitBaseObject()) : ASN1Sequence.getInstance(t, false);
	}

	private static int taggedEnumerated(ASN1TaggedObject t) {
		ASN1Enumerated e = t.isExplicit() ? ASN1Enumerated.getInstance(t.getExplicitBaseObject()) : ASN1Enumerated.getInstance(t, false);
		return e.intValueExact();
	}

	private static List<String> oids(ASN1Encodable seq) {
		List<String> list = new ArrayList<String>();
		for (ASN1Encodable e : ASN1Sequence.getInstance(seq))
			list.add(ASN1ObjectIdentifier.getInstance(e).getId());
		return Collections.unmodifiableList(list);
	}

	/** CertificateTrustTrees ::= SEQUENCE OF CertificateTrustPoint; only the trust point certificates are kept. */
	private static List<X509Certificate> trustPoints(ASN1Sequence trees) throws CertificateException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		for (ASN1Encodable tp : trees) {
			byte[] der = ASN1Sequence.getInstance(tp).getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
			list.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
		}
		return list;
	}

	/** RevReq ::= SEQUENCE { enuRevReq ENUMERATED, exRevReq OPTIONAL }. */
	private static int revReq(ASN1Encodable e) {
		return ASN1Enumerated.getInstance(ASN1Sequence.getInstance(e).getObjectAt(0)).intValueExact();
	}

	/** DeltaTime ::= SEQUENCE { deltaSeconds, deltaMinutes, deltaHours, deltaDays } in seconds. */
	private static long deltaSeconds(ASN1Sequence s) {
		long[] unit = { 1, 60, 3600, 86400 };
		long total = 0;
		for (int i = 0; i < s.size() && i < 4; i++)
			total += ASN1Integer.getInstance(s.getObjectAt(i)).longValueExact() * unit[i];
		return total;
	}

	/** SignatureValidationPolicy: signing period and common rules (commitment rules are not read). */
	public static class ValidationPolicy {
		private final Date notBefore;
		private final Date notAfter;
		private final CommonRules commonRules;

		ValidationPolicy(ASN1Sequence svp) throws ParseException, CertificateException, IOException {
			ASN1Sequence period = ASN1Sequence.getInstance(svp.getObjectAt(0));
			notBefore = ASN1GeneralizedTime.getInstance(period.getObjectAt(0)).getDate();
			notAfter = period.size() > 1 ? ASN1GeneralizedTime.getInstance(period.getObjectAt(1)).getDate() : null;
			commonRules = new CommonRules(ASN1Sequence.getInstance(svp.getObjectAt(1)));
		}

		public Date getNotBefore() {
			return notBefore;
		}

		/** Null when the signing period is open-ended. */
		public Date getNotAfter() {
			return notAfter;
		}

		public CommonRules getCommonRules() {
			return commonRules;
		}
	}

	/** CommonRules: signer and verifier rules, trust conditions, algorithm constraints. */
	public static class CommonRules {
		private List<String> mandatedSignedAttr = Collections.emptyList();
		private List<String> mandatedUnsignedAttr = Collections.emptyList();
		private int mandatedCertificateRef = CERT_SIGNER_ONLY;
		private int mandatedCertificateInfo = CERT_NONE;
		private List<String> verifierMandatedUnsignedAttr = Collections.emptyList();
		private List<X509Certificate> signerTrustPoints = Collections.emptyList();
		private int endCertRevReq = -1;
		private int caCertsRevReq = -1;
		private List<X509Certificate> tsaTrustPoints = Collections.emptyList();
		private Long signatureTimestampDelay;
		private AlgorithmConstraintSet algorithmConstraintSet = new AlgorithmConstraintSet(null);

		CommonRules(ASN1Sequence rules) throws CertificateException, IOException {
			for (ASN1Encodable e : rules) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
				switch (t.getTagNo()) {
				case 0:
					ASN1Sequence svr = taggedSequence(t);
					readSignerRules(ASN1Sequence.getInstance(svr.getObjectAt(0)));
					verifierMandatedUnsignedAttr = oids(ASN1Sequence.getInstance(svr.getObjectAt(1)).getObjectAt(0));
					break;
				case 1:
					ASN1Sequence sctc = taggedSequence(t);
					signerTrustPoints = trustPoints(ASN1Sequence.getInstance(sctc.getObjectAt(0)));
					readCertRevReq(ASN1Sequence.getInstance(sctc.getObjectAt(1)));
					break;
				case 2:
					for (ASN1Encodable f : taggedSequence(t)) {
						ASN1TaggedObject ft = ASN1TaggedObject.getInstance(f);
						if (ft.getTagNo() == 0)
							tsaTrustPoints = trustPoints(taggedSequence(ft));
						else if (ft.getTagNo() == 4)
							signatureTimestampDelay = deltaSeconds(taggedSequence(ft));
					}
					break;
				case 4:
					algorithmConstraintSet = new AlgorithmConstraintSet(taggedSequence(t));
					break;
				default: // [3] attributeTrustCondition, [5] extensions: not used
				}
			}
		}

		/** SignerRules ::= SEQUENCE { externalSignedData BOOLEAN OPTIONAL, mandatedSignedAttr, mandatedUnsignedAttr, [0], [1], [2] }. */
		private void readSignerRules(ASN1Sequence sr) {
			int i = 0;
			if (sr.getObjectAt(0) instanceof ASN1Boolean)
				i++;
			mandatedSignedAttr = oids(sr.getObjectAt(i++));
			mandatedUnsignedAttr = oids(sr.getObjectAt(i++));
			for (; i < sr.size(); i++) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(sr.getObjectAt(i));
				if (t.getTagNo() == 0)
					mandatedCertificateRef = taggedEnumerated(t);
				else if (t.getTagNo() == 1)
					mandatedCertificateInfo = taggedEnumerated(t);
			}
		}

		/** CertRevReq ::= SEQUENCE { endCertRevReq RevReq, caCerts [0] RevReq }. */
		private void readCertRevReq(ASN1Sequence crr) {
			endCertRevReq = revReq(crr.getObjectAt(0));
			ASN1TaggedObject ca = ASN1TaggedObject.getInstance(crr.getObjectAt(1));
			caCertsRevReq = revReq(taggedSequence(ca));
		}

		/** OIDs of the signed attributes the signer must include. */
		public List<String> getMandatedSignedAttr() {
			return mandatedSignedAttr;
		}

		/** OIDs of the unsigned attributes the signer must include. */
		public List<String> getMandatedUnsignedAttr() {
			return mandatedUnsignedAttr;
		}

		/** CERT_SIGNER_ONLY or CERT_FULL_PATH. */
		public int getMandatedCertificateRef() {
			return mandatedCertificateRef;
		}

		/** CERT_NONE, CERT_SIGNER_ONLY or CERT_FULL_PATH. */
		public int getMandatedCertificateInfo() {
			return mandatedCertificateInfo;
		}

		/** OIDs of the unsigned attributes the verifier must add. */
		public List<String> getVerifierMandatedUnsignedAttr() {
			return verifierMandatedUnsignedAttr;
		}

		public List<X509Certificate> getSignerTrustPoints() {
			return signerTrustPoints;
		}

		/** EnuRevReq of the end certificate (0 clrCheck .. 4 noCheck), -1 when absent. */
		public int getEndCertRevReq() {
			return endCertRevReq;
		}

		/** EnuRevReq of the CA certificates, -1 when absent. */
		public int getCaCertsRevReq() {
			return caCertsRevReq;
		}

		public List<X509Certificate> getTsaTrustPoints() {
			return tsaTrustPoints;
		}

		/** Maximum delay between signing time and signature timestamp, in seconds, or null. */
		public Long getSignatureTimestampDelay() {
			return signatureTimestampDelay;
		}

		public AlgorithmConstraintSet getAlgorithmConstraintSet() {
			return algorithmConstraintSet;
		}
	}

	/** AlgorithmConstraintSet: [0] signer, [1] eeCert, [2] caCert, [3] aaCert, [4] tsaCert lists of ETSIAlgAndLength. */
	public static class AlgorithmConstraintSet {
		private final List<?>[] constraints = new List<?>[5];

		AlgorithmConstraintSet(ASN1Sequence set) {
			for (int i = 0; i < constraints.length; i++)
				constraints[i] = Collections.emptyList();
			if (set == null)
				return;
			for (ASN1Encodable e : set) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
				ASN1Sequence seq = taggedSequence(t);
				// an IMPLICIT list of one AlgAndLength parses as that AlgAndLength itself
				if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)
					seq = new org.bouncycastle.asn1.DERSequence(seq);
				List<ETSIAlgAndLength> list = new ArrayList<ETSIAlgAndLength>();
				for (ASN1Encodable a : seq) {
					ASN1Sequence aal = ASN1Sequence.getInstance(a);
					Integer min = aal.size() > 1 && aal.getObjectAt(1) instanceof ASN1Integer
							? ASN1Integer.getInstance(aal.getObjectAt(1)).intValueExact() : null;
					list.add(new ETSIAlgAndLength(ASN1ObjectIdentifier.getInstance(aal.getObjectAt(0)).getId(), min));
				}
				if (t.getTagNo() < constraints.length)
					constraints[t.getTagNo()] = Collections.unmodifiableList(list);
			}
		}

		@SuppressWarnings("rawtypes")
		public List getSignerAlgorithmConstraints() {
			return constraints[0];
		}
	}
}
