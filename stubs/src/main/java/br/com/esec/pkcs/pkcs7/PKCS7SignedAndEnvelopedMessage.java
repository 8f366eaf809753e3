// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7SignedAndEnvelopedMessage (the SDK itself
// can't be had): PKCS#7 SignedAndEnvelopedData (1.2.840.113549.1.7.4) with key-transport recipients and no
// signers; EnvelopedData (1.7.3) is read as well.
package br.com.esec.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.asn1.ByteSource;
import br.com.esec.pkix.x509.CertificateSet;
import br.com.esec.pkix.x509.X509CertificateImpl;

/** Content encrypted with a secret key that is wrapped (RSA PKCS#1 v1.5) for each recipient. */
public class PKCS7SignedAndEnvelopedMessage extends PKCS7Message {

	private static final String KEY_TRANSPORT = "RSA/ECB/PKCS1Padding";

	private ByteSource content;
	private String transformation;
	private SecretKey contentKey;
	private AlgorithmParameterSpec paramSpec;
	private final List<RecipientInformation> recipients = new ArrayList<>();
	private CertificateSet certificates;
	private EncryptedContentInfo encryptedContent;
	private AlgorithmParameters algorithmParameters;
	private byte[] plaintext;

	/** A new message that will encrypt the raw content. */
	public PKCS7SignedAndEnvelopedMessage(PKCS7RawMessage content) {
		this.content = content.getByteSource();
	}

	PKCS7SignedAndEnvelopedMessage(ContentInfo info) throws PKCS7MessageException {
		try {
			ASN1Set recipientInfos;
			if (CMSObjectIdentifiers.envelopedData.equals(info.getContentType())) {
				EnvelopedData ed = EnvelopedData.getInstance(info.getContent());
				recipientInfos = ed.getRecipientInfos();
				encryptedContent = ed.getEncryptedContentInfo();
				if (ed.getOriginatorInfo() != null && ed.getOriginatorInfo().getCertificates() != null) {
					readCertificates(ed.getOriginatorInfo().getCertificates());
				}
			} else {
				ASN1Sequence seq = ASN1Sequence.getInstance(info.getContent());
				recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
				encryptedContent = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
				for (int i = 4; i < seq.size(); i++) {
					ASN1Encodable element = seq.getObjectAt(i);
					if (element instanceof ASN1TaggedObject && ((ASN1TaggedObject) element).getTagNo() == 0) {
						readCertificates(ASN1Set.getInstance((ASN1TaggedObject) element, false));
					}
				}
			}
			algorithmParameters = AlgorithmParameters.getInstance(keyAlgorithm(encryptedContent.getContentEncryptionAlgorithm()));
			algorithmParameters.init(new IvParameterSpec(iv()));
			for (ASN1Encodable ri : recipientInfos) {
				ASN1Encodable choice = RecipientInfo.getInstance(ri).getInfo();
				if (choice instanceof KeyTransRecipientInfo) {
					recipients.add(new RecipientInformation((KeyTransRecipientInfo) choice));
				}
			}
		} catch (Exception e) {
			throw new PKCS7MessageException("Error decoding enveloped message: " + e, e);
		}
	}

	private void readCertificates(ASN1Set set) throws GeneralSecurityException, java.io.IOException {
		certificates = new CertificateSet();
		for (ASN1Encodable cert : set) {
			if (cert.toASN1Primitive() instanceof ASN1Sequence) {
				certificates.addCertificate(new X509CertificateImpl(cert.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
			}
		}
	}

	/**
	 * Sets the content encryption, e.g. "AES/CBC/PKCS5Padding" with a 128-bit AES key; the parameters, if
	 * given, supply the IV.
	 */
	public void setContentEncryption(String transformation, SecretKey key, AlgorithmParameters params) throws NoSuchAlgorithmException {
		contentAlgorithmOid(transformation, key.getEncoded().length);
		this.transformation = transformation;
		this.contentKey = key;
		if (params != null) {
			try {
				this.paramSpec = params.getParameterSpec(IvParameterSpec.class);
			} catch (GeneralSecurityException e) {
				throw new NoSuchAlgorithmException("Unsupported parameters " + params.getAlgorithm(), e);
			}
		}
	}

	/** The IV of the content encryption (an IvParameterSpec). */
	public void setContentEncryptionParamSpec(AlgorithmParameterSpec spec) {
		this.paramSpec = spec;
	}

	public void addRecipient(RecipientInformation recipient) {
		recipients.add(recipient);
	}

	/** The recipients (RecipientInformation). */
	@SuppressWarnings("rawtypes")
	public List getRecipientInformation() {
		return recipients;
	}

	public CertificateSet getCertificates() {
		return certificates;
	}

	public void setCertificateSet(CertificateSet certificates) {
		this.certificates = certificates;
	}

	/** Encrypts the content for every recipient and encodes the SignedAndEnvelopedData. */
	public ByteSource getEncodedByteSource(PKCS7ProviderConfiguration conf) throws GeneralSecurityException {
		if (contentKey == null) {
			throw new PKCS7MessageException("No content encryption set");
		}
		if (conf == null) {
			conf = new PKCS7ProviderConfiguration();
		}
		byte[] data = SignedDataEngine.readAll(content);
		Cipher cipher = conf.getContentCipher(transformation);
		if (paramSpec != null) {
			cipher.init(Cipher.ENCRYPT_MODE, contentKey, paramSpec);
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, contentKey);
		}
		byte[] encrypted = cipher.doFinal(data);
		AlgorithmIdentifier contentAlg = new AlgorithmIdentifier(contentAlgorithmOid(transformation, contentKey.getEncoded().length),
				new DEROctetString(cipher.getIV()));
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (RecipientInformation r : recipients) {
			Cipher wrap = Cipher.getInstance(KEY_TRANSPORT);
			wrap.init(Cipher.ENCRYPT_MODE, r.getCertificate().getPublicKey());
			RecipientIdentifier rid = new RecipientIdentifier(new IssuerAndSerialNumber(
					X500Name.getInstance(r.getCertificate().getIssuerX500Principal().getEncoded()), r.getSerialNumber()));
			recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(rid,
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new DEROctetString(wrap.doFinal(contentKey.getEncoded())))));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(1));
		v.add(new DERSet(recipientInfos));
		v.add(new DERSet());
		v.add(new EncryptedContentInfo(CMSObjectIdentifiers.data, contentAlg, new DEROctetString(encrypted)));
		try {
			if (certificates != null && certificates.size() > 0) {
				ASN1EncodableVector certs = new ASN1EncodableVector();
				for (X509Certificate cert : certificates.getCertificates()) {
					certs.add(ASN1Primitive.fromByteArray(cert.getEncoded()));
				}
				v.add(new DERTaggedObject(false, 0, new DLSet(certs)));
			}
			v.add(new DERSet());
			return new ByteArrayByteSource(new ContentInfo(CMSObjectIdentifiers.signedAndEnvelopedData, new DLSequence(v))
					.getEncoded(ASN1Encoding.DL));
		} catch (java.io.IOException e) {
			throw new PKCS7MessageException("Error encoding enveloped message", e);
		}
	}

	/** Algorithm and IV of the content encryption, set by parsing (null for a message being built). */
	public AlgorithmParameters getAlgorithmParameters() {
		return algorithmParameters;
	}

	/** Unwraps the content key with the recipient's private key and decrypts the content. */
	public void decrypt(Principal issuer, BigInteger serialNumber, PrivateKey key, PKCS7ProviderConfiguration conf)
			throws GeneralSecurityException {
		RecipientInformation recipient = null;
		for (RecipientInformation r : recipients) {
			if (r.getSerialNumber().equals(serialNumber) && r.getIssuer().equals(issuer)) {
				recipient = r;
			}
		}
		if (recipient == null || recipient.getEncryptedKey() == null) {
			throw new PKCS7MessageException("No recipient " + serialNumber + " of " + issuer);
		}
		if (conf == null) {
			conf = new PKCS7ProviderConfiguration();
		}
		Cipher unwrap = conf.getRecipientInfoCipher(KEY_TRANSPORT);
		unwrap.init(Cipher.DECRYPT_MODE, key);
		AlgorithmIdentifier alg = encryptedContent.getContentEncryptionAlgorithm();
		String keyAlg = keyAlgorithm(alg);
		SecretKey contentKey = new SecretKeySpec(unwrap.doFinal(recipient.getEncryptedKey()), keyAlg);
		Cipher cipher = Cipher.getInstance(keyAlg + "/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, contentKey, new IvParameterSpec(iv()));
		plaintext = cipher.doFinal(encryptedContent.getEncryptedContent().getOctets());
	}

	/** The decrypted content (after {@link #decrypt}) as a PKCS7RawMessage, else null. */
	public PKCS7Message getSubMessage() {
		return plaintext == null ? null : new PKCS7RawMessage(new ByteArrayByteSource(plaintext));
	}

	private byte[] iv() {
		return ASN1OctetString.getInstance(encryptedContent.getContentEncryptionAlgorithm().getParameters()).getOctets();
	}

	/** OID of a CBC content cipher with the given key length in bytes. */
	private static ASN1ObjectIdentifier contentAlgorithmOid(String transformation, int keyLength) throws NoSuchAlgorithmException {
		String[] parts = transformation.split("/");
		String mode = parts.length > 1 ? parts[1].toUpperCase() : "CBC";
		if ("CBC".equals(mode)) {
			if ("AES".equalsIgnoreCase(parts[0])) {
				switch (keyLength) {
				case 16:
					return NISTObjectIdentifiers.id_aes128_CBC;
				case 24:
					return NISTObjectIdentifiers.id_aes192_CBC;
				case 32:
					return NISTObjectIdentifiers.id_aes256_CBC;
				default:
					break;
				}
			} else if ("DESede".equalsIgnoreCase(parts[0])) {
				return PKCSObjectIdentifiers.des_EDE3_CBC;
			}
		}
		throw new NoSuchAlgorithmException("Unsupported content encryption " + transformation + " (" + keyLength * 8 + " bits)");
	}

	private static String keyAlgorithm(AlgorithmIdentifier alg) throws NoSuchAlgorithmException {
		ASN1ObjectIdentifier oid = alg.getAlgorithm();
		if (oid.equals(NISTObjectIdentifiers.id_aes128_CBC) || oid.equals(NISTObjectIdentifiers.id_aes192_CBC)
				|| oid.equals(NISTObjectIdentifiers.id_aes256_CBC)) {
			return "AES";
		}
		if (oid.equals(PKCSObjectIdentifiers.des_EDE3_CBC)) {
			return "DESede";
		}
		throw new NoSuchAlgorithmException("Unsupported content encryption algorithm " + oid);
	}
}
