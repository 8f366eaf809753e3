// Stand-in helper for the e-Sec SDK's signer informations (the SDK itself can't be had): the state and
// the SignerInfo building, signing and verifying shared by pkcs7.SignerInformation and CMSSignerInformation.
package br.com.esec.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.DecodingException;
import br.com.esec.pkcs.pkcs9.MessageDigestAttribute;
import br.com.esec.pkix.x509.AttributeList;
import br.com.esec.pkix.x509.X509Attribute;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;

/**
 * A signer of a SignedData. Once its signature value exists (parsed, computed or set) its signed
 * attributes are fixed and it is never signed again.
 */
public abstract class BaseSignerInformation implements SignerInformationInterface {

	private static final Map<String, String> DIGEST_NAMES = new HashMap<>();
	static {
		DIGEST_NAMES.put("1.2.840.113549.2.5", "MD5");
		DIGEST_NAMES.put("1.3.14.3.2.26", "SHA-1");
		DIGEST_NAMES.put("2.16.840.1.101.3.4.2.4", "SHA-224");
		DIGEST_NAMES.put("2.16.840.1.101.3.4.2.1", "SHA-256");
		DIGEST_NAMES.put("2.16.840.1.101.3.4.2.2", "SHA-384");
		DIGEST_NAMES.put("2.16.840.1.101.3.4.2.3", "SHA-512");
	}

	private X509Principal issuer;
	private BigInteger serialNumber;
	private SignerIdentifier sid;
	private String digestAlgorithm = "SHA-256";
	private String encryptionAlgorithm;
	private AlgorithmIdentifier parsedDigestAlg;
	private AlgorithmIdentifier parsedSignatureAlg;
	private PrivateKey privateKey;
	private AttributeList signedAttributes = new AttributeList();
	private AttributeList unsignedAttributes = new AttributeList();
	private byte[] signature;
	/** Signed attributes as signed: fixed once the signature value exists. */
	private ASN1Set fixedSignedAttrs;
	/** DER of the signed attributes last built, for {@link #getDigestInfoBytes()}. */
	private byte[] lastSignedAttrs;

	/** A new signer identified by the certificate's issuer and serial number. */
	protected BaseSignerInformation(X509CertificateImpl certificate) {
		this(certificate.getIssuer(), certificate.getSerialNumber());
	}

	/** A new signer identified by issuer and serial number. */
	protected BaseSignerInformation(X509Principal issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.sid = new SignerIdentifier(new IssuerAndSerialNumber(X500Name.getInstance(issuer.getEncoded()), serialNumber));
	}

	/** A signer read from an encoded SignerInfo. */
	protected BaseSignerInformation(org.bouncycastle.asn1.cms.SignerInfo info) throws PKCS7MessageException {
		sid = info.getSID();
		if (!sid.isTagged()) {
			IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(sid.getId());
			try {
				issuer = new X509Principal(isn.getName().getEncoded(ASN1Encoding.DER));
			} catch (IOException e) {
				throw new PKCS7MessageException("Error decoding signer issuer", e);
			}
			serialNumber = isn.getSerialNumber().getValue();
		}
		parsedDigestAlg = info.getDigestAlgorithm();
		parsedSignatureAlg = info.getDigestEncryptionAlgorithm();
		digestAlgorithm = digestName(parsedDigestAlg.getAlgorithm());
		encryptionAlgorithm = signatureName(parsedDigestAlg, parsedSignatureAlg);
		fixedSignedAttrs = info.getAuthenticatedAttributes();
		try {
			signedAttributes = AttributeList.getInstance(fixedSignedAttrs);
			unsignedAttributes = AttributeList.getInstance(info.getUnauthenticatedAttributes());
		} catch (DecodingException e) {
			throw new PKCS7MessageException("Error decoding signer attributes: " + e.getMessage(), e);
		}
		byte[] value = info.getEncryptedDigest().getOctets();
		signature = value.length == 0 ? null : value;
		if (signature == null) {
			fixedSignedAttrs = null;
		}
	}

	/** The algorithm identifier written as the signature (digestEncryption) algorithm. */
	protected abstract AlgorithmIdentifier signatureAlgorithmIdentifier(String signatureAlgorithm);

	@Override
	public void setMessageDigestAlgorithm(String algorithm) {
		this.digestAlgorithm = algorithm;
		this.parsedDigestAlg = null;
	}

	@Override
	public String getMessageDigestAlgorithm() {
		return digestAlgorithm;
	}

	/** Takes a signature algorithm name, e.g. "SHA256withRSA". */
	@Override
	public void setEncryptionAlgorithm(String algorithm) {
		this.encryptionAlgorithm = algorithm;
		this.parsedSignatureAlg = null;
	}

	/** The signature algorithm name, e.g. "SHA256withRSA". */
	@Override
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	@Override
	public void setPrivateKey(PrivateKey key) {
		this.privateKey = key;
	}

	@Override
	public void setAuthenticatedAttributes(AttributeList attributes) {
		this.signedAttributes = attributes;
	}

	@Override
	public AttributeList getAuthenticatedAttributes() {
		return signedAttributes;
	}

	@Override
	public void setUnauthenticatedAttributes(AttributeList attributes) {
		this.unsignedAttributes = attributes;
	}

	@Override
	public AttributeList getUnauthenticatedAttributes() {
		return unsignedAttributes;
	}

	@Override
	public byte[] getEncryptedDigest() {
		return signature;
	}

	/** Sets a signature made outside; the signer is then never signed again. */
	@Override
	public void setEncryptedDigest(byte[] value) {
		this.signature = value;
	}

	/** PKCS#1 DigestInfo (algorithm parameters NULL) over the DER signed attributes last built (by encoding or getASN1Content). */
	@Override
	public byte[] getDigestInfoBytes() {
		if (lastSignedAttrs == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			AlgorithmIdentifier algorithm = new AlgorithmIdentifier(digestAlgorithmIdentifier().getAlgorithm(), DERNull.INSTANCE);
			return new DigestInfo(algorithm, md.digest(lastSignedAttrs)).getEncoded(ASN1Encoding.DER);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Cannot build the DigestInfo: " + e.getMessage(), e);
		}
	}

	@Override
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/** The issuer, an X509Principal (null for a signer identified by key identifier). */
	@Override
	public Principal getIssuer() {
		return issuer;
	}

	/** The BouncyCastle signer identifier. */
	public SignerIdentifier getSID() {
		return sid;
	}

	/** The digest algorithm identifier of this signer. */
	public AlgorithmIdentifier digestAlgorithmIdentifier() {
		if (parsedDigestAlg != null) {
			return parsedDigestAlg;
		}
		AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm.toUpperCase());
		if (id == null) {
			throw new IllegalArgumentException("Unknown digest algorithm " + digestAlgorithm);
		}
		return id;
	}

	/**
	 * Builds the SignerInfo. Missing contentType and messageDigest attributes are added (the digest from
	 * {@code contentDigest}, which may be null when a messageDigest attribute exists). The signer is signed
	 * only when {@code sign} is set, it has a private key and no signature value yet.
	 */
	org.bouncycastle.asn1.cms.SignerInfo toSignerInfo(ProviderConfigurationInterface conf, ASN1ObjectIdentifier contentType,
			byte[] contentDigest, boolean sign) throws GeneralSecurityException {
		ASN1Set attrs = fixedSignedAttrs;
		if (attrs == null) {
			AttributeList list = new AttributeList();
			for (X509Attribute a : signedAttributes) {
				list.addAttribute(a);
			}
			if (list.getAttribute(CMSAttributes.contentType.getId()) == null) {
				list.addAttribute(new X509Attribute(CMSAttributes.contentType.getId(), contentType));
			}
			if (list.getAttribute(MessageDigestAttribute.OID) == null) {
				if (contentDigest == null) {
					throw new GeneralSecurityException("No content to compute the message digest of the signer");
				}
				list.addAttribute(new MessageDigestAttribute(contentDigest));
			}
			attrs = list.toASN1Set();
			if (signature == null && sign && privateKey != null) {
				signature = sign(conf, attrs);
			}
			if (signature != null) {
				fixedSignedAttrs = attrs;
				signedAttributes = list;
			}
		}
		try {
			lastSignedAttrs = attrs.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new GeneralSecurityException("Error encoding signed attributes", e);
		}
		ASN1Set unsigned = unsignedAttributes == null || unsignedAttributes.size() == 0 ? null : unsignedAttributes.toASN1Set();
		AlgorithmIdentifier sigAlg = parsedSignatureAlg != null ? parsedSignatureAlg
				: signatureAlgorithmIdentifier(signatureAlgorithmName());
		ASN1OctetString value = new DEROctetString(signature == null ? new byte[0] : signature);
		return new org.bouncycastle.asn1.cms.SignerInfo(sid, digestAlgorithmIdentifier(), attrs, sigAlg, value, unsigned);
	}

	private byte[] sign(ProviderConfigurationInterface conf, ASN1Set attrs) throws GeneralSecurityException {
		String alg = signatureAlgorithmName();
		Signature engine = conf instanceof PKCS7ProviderConfiguration ? ((PKCS7ProviderConfiguration) conf).getSignature(alg)
				: Signature.getInstance(alg);
		engine.initSign(privateKey);
		try {
			engine.update(attrs.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new GeneralSecurityException("Error encoding signed attributes", e);
		}
		return engine.sign();
	}

	/** The JCA signature algorithm: the one set, or the digest with the key's algorithm. */
	private String signatureAlgorithmName() {
		if (encryptionAlgorithm != null && encryptionAlgorithm.toUpperCase().contains("WITH")) {
			return encryptionAlgorithm;
		}
		String keyAlg = encryptionAlgorithm != null ? encryptionAlgorithm : privateKey != null ? privateKey.getAlgorithm() : "RSA";
		return digestAlgorithm.replace("-", "") + "with" + ("EC".equalsIgnoreCase(keyAlg) ? "ECDSA" : keyAlg);
	}

	/**
	 * Checks the signature value with the public key and the messageDigest attribute against the content
	 * (the content itself is what is signed when the signer has no signed attributes).
	 */
	void verify(PublicKey key, byte[] content) throws GeneralSecurityException {
		if (signature == null) {
			throw new GeneralSecurityException("The signer has no signature value");
		}
		byte[] signed;
		if (fixedSignedAttrs != null) {
			X509Attribute digestAttr = signedAttributes.getAttribute(MessageDigestAttribute.OID);
			if (digestAttr == null) {
				throw new GeneralSecurityException("The signed attributes have no message digest");
			}
			if (content == null) {
				throw new GeneralSecurityException("No content to check the message digest against");
			}
			byte[] expected = ASN1OctetString.getInstance(digestAttr.getValue()).getOctets();
			if (!Arrays.equals(expected, MessageDigest.getInstance(digestAlgorithm).digest(content))) {
				throw new GeneralSecurityException("Message digest mismatch: the content is not the signed one");
			}
			try {
				signed = fixedSignedAttrs.getEncoded(ASN1Encoding.DER);
			} catch (IOException e) {
				throw new GeneralSecurityException("Error encoding signed attributes", e);
			}
		} else {
			if (content == null) {
				throw new GeneralSecurityException("No content to verify the signature against");
			}
			signed = content;
		}
		Signature engine = Signature.getInstance(signatureAlgorithmName());
		engine.initVerify(key);
		engine.update(signed);
		if (!engine.verify(signature)) {
			throw new GeneralSecurityException("Invalid signature");
		}
	}

	/** JCA digest name of an OID, e.g. "SHA-256". */
	static String digestName(ASN1ObjectIdentifier oid) {
		String name = DIGEST_NAMES.get(oid.getId());
		return name != null ? name : new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
	}

	/** JCA signature name of a parsed SignerInfo, e.g. "SHA256withRSA". */
	private static String signatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier sigAlg) {
		ASN1ObjectIdentifier oid = sigAlg.getAlgorithm();
		String digest = digestName(digestAlg.getAlgorithm()).replace("-", "");
		if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
			return digest + "withRSA";
		}
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(oid)) {
			return digest + "withECDSA";
		}
		return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
	}

	/** Signature algorithm identifier of a JCA name, e.g. sha256WithRSAEncryption. */
	protected static AlgorithmIdentifier findSignatureAlgorithm(String name) {
		return new DefaultSignatureAlgorithmIdentifierFinder().find(name);
	}

	/** rsaEncryption, the PKCS#1 v1.5 key algorithm identifier. */
	protected static AlgorithmIdentifier rsaEncryption() {
		return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, org.bouncycastle.asn1.DERNull.INSTANCE);
	}
}
