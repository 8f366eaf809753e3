// Helper of the e-Sec SDK stand-ins in br.com.esec.ades.cades (no e-Sec class of this name is known).
package br.com.esec.ades.cades;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.ades.cades.signingpolicy.ETSIAlgAndLength;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.CRLManagerInterface;

/** CAdES helpers shared by the policy-based signer and verifier. */
final class CadesSupport {

	private static final Logger logger = LoggerFactory.getLogger(CadesSupport.class);

	static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
	static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
	static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
	static final String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
	static final String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
	static final String SIG_POLICY_ID = "1.2.840.113549.1.9.16.2.15";
	static final String COMMITMENT_TYPE = "1.2.840.113549.1.9.16.2.16";
	static final String SIGNATURE_TIME_STAMP = "1.2.840.113549.1.9.16.2.14";
	static final String CERTIFICATE_REFS = "1.2.840.113549.1.9.16.2.21";
	static final String REVOCATION_REFS = "1.2.840.113549.1.9.16.2.22";
	static final String CERT_VALUES = "1.2.840.113549.1.9.16.2.23";
	static final String REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";
	static final String ESC_TIME_STAMP = "1.2.840.113549.1.9.16.2.25";
	static final String CERT_CRL_TIME_STAMP = "1.2.840.113549.1.9.16.2.26";
	static final String ARCHIVE_TIME_STAMP_V2 = "1.2.840.113549.1.9.16.2.48";

	/** EnuRevReq noCheck. */
	static final int NO_CHECK = 4;

	private CadesSupport() {
	}

	static byte[] readAll(ByteSource source) throws IOException, GeneralSecurityException {
		try (InputStream in = source.getReadStream()) {
			return in.readAllBytes();
		} catch (br.com.esec.asn1.ByteSourceException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The message as BouncyCastle reads its DER encoding. */
	static CMSSignedData encoded(SignedMessageCMSInterface msg) throws Exception {
		return new CMSSignedData(readAll(msg.getEncodedByteSource()));
	}

	/** The message without its encapsulated content (eContent), as a detached signature is made. */
	static CMSSignedData withoutContent(CMSSignedData sd) throws Exception {
		SignedData s = SignedData.getInstance(sd.toASN1Structure().getContent());
		if (s.getEncapContentInfo().getContent() == null)
			return sd;
		return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(s.getDigestAlgorithms(),
				new ContentInfo(s.getEncapContentInfo().getContentType(), null), s.getCertificates(), s.getCRLs(), s.getSignerInfos())));
	}

	/** The SignerInfo of the encoded message that carries this signature value. */
	static SignerInfo findSignerInfo(CMSSignedData sd, byte[] signatureValue) throws GeneralSecurityException {
		SignedData s = SignedData.getInstance(sd.toASN1Structure().getContent());
		for (ASN1Encodable e : s.getSignerInfos()) {
			SignerInfo si = SignerInfo.getInstance(e);
			if (signatureValue != null && MessageDigest.isEqual(si.getEncryptedDigest().getOctets(), signatureValue))
				return si;
		}
		throw new GeneralSecurityException("Signer not found in the encoded message");
	}

	static byte[] digest(String jcaName, byte[]... parts) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance(jcaName);
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	/** JCA digest name of a digest algorithm identifier, e.g. SHA-256. */
	static String digestName(AlgorithmIdentifier alg) {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(alg).replaceFirst("^SHA(\\d)", "SHA-$1");
	}

	static AlgorithmIdentifier digestAlgId(String jcaName) {
		return new DefaultDigestAlgorithmIdentifierFinder().find(jcaName);
	}

	/** True when the signature algorithm (JCA name) and key size fit the constraints (none means any). */
	static boolean allowed(List<?> constraints, String sigAlg, int keyBits) {
		if (constraints == null || constraints.isEmpty())
			return true;
		AlgorithmIdentifier sig = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);
		AlgorithmIdentifier dig = new DefaultDigestAlgorithmIdentifierFinder().find(sig);
		for (Object o : constraints) {
			ETSIAlgAndLength c = (ETSIAlgAndLength) o;
			String id = c.getAlgID().toString();
			if ((id.equals(sig.getAlgorithm().getId()) || (dig != null && id.equals(dig.getAlgorithm().getId())))
					&& (c.getMinKeyLength() == null || keyBits <= 0 || keyBits >= c.getMinKeyLength()))
				return true;
		}
		return false;
	}

	/** Bit length of an RSA/EC/DSA public key, or 0. */
	static int keyBits(java.security.PublicKey key) {
		if (key instanceof java.security.interfaces.RSAKey)
			return ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
		if (key instanceof java.security.interfaces.ECKey)
			return ((java.security.interfaces.ECKey) key).getParams().getOrder().bitLength();
		if (key instanceof java.security.interfaces.DSAKey)
			return ((java.security.interfaces.DSAKey) key).getParams().getP().bitLength();
		return 0;
	}

	static boolean selfSigned(X509Certificate c) {
		if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
			return false;
		try {
			c.verify(c.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The issuer of cert among the candidates (name match and signature check), or null. */
	static X509Certificate issuerOf(X509Certificate cert, Collection<? extends X509Certificate> candidates) {
		for (X509Certificate c : candidates) {
			if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(c.getPublicKey());
					return c;
				} catch (Exception e) {
					logger.trace("{} not issued by {}", cert.getSubjectX500Principal(), c.getSubjectX500Principal());
				}
			}
		}
		return null;
	}

	/** Path from the leaf up to a self-signed certificate, or as far as the pool allows. */
	static List<X509Certificate> buildChain(X509Certificate leaf, Collection<? extends X509Certificate> pool) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(leaf);
		X509Certificate current = leaf;
		while (!selfSigned(current) && chain.size() < 10) {
			X509Certificate issuer = issuerOf(current, pool);
			if (issuer == null || chain.contains(issuer))
				break;
			chain.add(issuer);
			current = issuer;
		}
		return chain;
	}

	static X509CertificateImpl[] toImpl(List<X509Certificate> certs) {
		X509CertificateImpl[] a = new X509CertificateImpl[certs.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = X509CertificateImpl.valueOf(certs.get(i));
		return a;
	}

	static X509Certificate certificate(byte[] der) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static X509CRL crl(byte[] der) throws GeneralSecurityException {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}

	/**
	 * The newest CRL of the issuer valid for cert: first among the given ones, then from the CRL manager.
	 * Null when none is found.
	 */
	static X509CRL findCRL(X509Certificate cert, X509Certificate issuer, Date at, Collection<X509CRL> known, CRLManagerInterface manager) {
		X509CRL best = null;
		for (X509CRL c : known) {
			if (c.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) && verifies(c, issuer)
					&& (best == null || c.getThisUpdate().after(best.getThisUpdate())))
				best = c;
		}
		if (best == null && manager != null) {
			try {
				X509CRL c = manager.getCRL(X509CertificateImpl.valueOf(cert), X509CertificateImpl.valueOf(issuer), at);
				if (c != null && verifies(c, issuer))
					best = c;
			} catch (Exception e) {
				logger.debug("No CRL from the CRL manager for {}: {}", cert.getSubjectX500Principal(), e.toString());
			}
		}
		return best;
	}

	private static boolean verifies(X509CRL crl, X509Certificate issuer) {
		try {
			crl.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Message imprint data of an archive-time-stamp v2 (ETSI TS 101 733): encapContentInfo, the external
	 * content when detached, certificates and crls, then every field of the SignerInfo with its unsigned
	 * attributes other than archive time-stamps.
	 */
	static byte[] archiveData(CMSSignedData sd, SignerInfo si, byte[] externalContent) throws IOException {
		SignedData s = SignedData.getInstance(sd.toASN1Structure().getContent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(s.getEncapContentInfo().getEncoded(ASN1Encoding.DER));
		if (s.getEncapContentInfo().getContent() == null && externalContent != null)
			out.write(externalContent);
		if (s.getCertificates() != null)
			out.write(new DERTaggedObject(false, 0, s.getCertificates()).getEncoded(ASN1Encoding.DER));
		if (s.getCRLs() != null)
			out.write(new DERTaggedObject(false, 1, s.getCRLs()).getEncoded(ASN1Encoding.DER));
		out.write(si.getVersion().getEncoded(ASN1Encoding.DER));
		out.write(si.getSID().toASN1Primitive().getEncoded(ASN1Encoding.DER));
		out.write(si.getDigestAlgorithm().getEncoded(ASN1Encoding.DER));
		if (si.getAuthenticatedAttributes() != null)
			out.write(new DERTaggedObject(false, 0, si.getAuthenticatedAttributes()).getEncoded(ASN1Encoding.DER));
		out.write(si.getDigestEncryptionAlgorithm().getEncoded(ASN1Encoding.DER));
		out.write(si.getEncryptedDigest().getEncoded(ASN1Encoding.DER));
		ASN1EncodableVector unsigned = new ASN1EncodableVector();
		for (ASN1Encodable a : attributes(si.getUnauthenticatedAttributes()))
			if (!Attribute.getInstance(a).getAttrType().getId().equals(ARCHIVE_TIME_STAMP_V2))
				unsigned.add(a);
		if (unsigned.size() > 0)
			out.write(new DERTaggedObject(false, 1, new org.bouncycastle.asn1.DERSet(unsigned)).getEncoded(ASN1Encoding.DER));
		return out.toByteArray();
	}

	/**
	 * Message imprint data of a CAdES-X type 1 (escTimeStamp) or type 2 (certCRLTimestamp): the signature
	 * value (type 1 only), the signature time-stamp attributes (type 1 only), then the complete references.
	 */
	static byte[] refsTimeStampData(SignerInfo si, boolean withSignature) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (withSignature) {
			out.write(si.getEncryptedDigest().getOctets());
			for (Attribute a : attributes(si.getUnauthenticatedAttributes(), SIGNATURE_TIME_STAMP))
				out.write(a.getEncoded(ASN1Encoding.DER));
		}
		for (Attribute a : attributes(si.getUnauthenticatedAttributes(), CERTIFICATE_REFS))
			out.write(a.getEncoded(ASN1Encoding.DER));
		for (Attribute a : attributes(si.getUnauthenticatedAttributes(), REVOCATION_REFS))
			out.write(a.getEncoded(ASN1Encoding.DER));
		return out.toByteArray();
	}

	static List<ASN1Encodable> attributes(ASN1Set set) {
		List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();
		for (int i = 0; set != null && i < set.size(); i++)
			list.add(set.getObjectAt(i));
		return list;
	}

	/** Attributes of one type in a SET OF Attribute (nullable set). */
	static List<Attribute> attributes(ASN1Set set, String oid) {
		List<Attribute> list = new ArrayList<Attribute>();
		ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid);
		for (ASN1Encodable e : attributes(set)) {
			Attribute a = Attribute.getInstance(e);
			if (a.getAttrType().equals(type))
				list.add(a);
		}
		return list;
	}

	/** OIDs of the attributes in a SET OF Attribute. */
	static Set<String> types(ASN1Set set) {
		Set<String> s = new LinkedHashSet<String>();
		for (ASN1Encodable e : attributes(set))
			s.add(Attribute.getInstance(e).getAttrType().getId());
		return s;
	}

	static ASN1Primitive value(Attribute a) {
		return a.getAttrValues().getObjectAt(0).toASN1Primitive();
	}
}
