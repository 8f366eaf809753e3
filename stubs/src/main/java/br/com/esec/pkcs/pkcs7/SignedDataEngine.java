// Stand-in helper for the e-Sec SDK's signed messages (the SDK itself can't be had): the SignedData
// parsing, encoding, signing and verifying shared by PKCS7SignedMessage and CMSSignedMessage.
package br.com.esec.pkcs.pkcs7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.asn1.ByteSource;
import br.com.esec.asn1.ByteSourceStream;
import br.com.esec.pkix.x509.CertificateSet;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;

/** The state of one SignedData: content, detached flag, signers (a live raw list), certificates and CRLs. */
public class SignedDataEngine {

	/** Builds a signer from a parsed SignerInfo. */
	public interface SignerFactory {
		BaseSignerInformation create(org.bouncycastle.asn1.cms.SignerInfo info) throws GeneralSecurityException;
	}

	/** Builds the exception type of the owning message. */
	public interface Failure {
		GeneralSecurityException create(String message, Throwable cause);
	}

	private final Failure failure;
	private ASN1ObjectIdentifier contentType = CMSObjectIdentifiers.data;
	private ByteSource content;
	private ByteSource detachedContent;
	private boolean detached;
	private int version = 1;
	@SuppressWarnings("rawtypes")
	private final Vector signers = new Vector();
	private CertificateSet certificates;
	private ASN1Set crls;

	/** A new SignedData over the content (which may be null), with no signers. */
	public SignedDataEngine(ByteSource content, Failure failure) {
		this.content = content;
		this.failure = failure;
	}

	/** Reads all bytes of a source. */
	public static byte[] readAll(ByteSource source) throws GeneralSecurityException {
		try {
			byte[] data = new byte[source.getSize()];
			ByteSourceStream in = source.getReadStream();
			try {
				in.readBytes(data);
			} finally {
				in.close();
			}
			return data;
		} catch (Exception e) {
			throw new GeneralSecurityException("Error reading the message: " + e.getMessage(), e);
		}
	}

	/** Parses a DER/BER ContentInfo, failing unless it holds the given content type. */
	public static ContentInfo parseContentInfo(byte[] encoded) throws IOException {
		return ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
	}

	/** Parses a ContentInfo(SignedData); every failure comes out as the owner's exception. */
	@SuppressWarnings("unchecked")
	public static SignedDataEngine parse(ContentInfo info, SignerFactory factory, Failure failure) throws GeneralSecurityException {
		if (!CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
			throw failure.create("Not a SignedData message: content type " + info.getContentType(), null);
		}
		try {
			SignedData sd = SignedData.getInstance(info.getContent());
			ContentInfo encap = sd.getEncapContentInfo();
			SignedDataEngine engine = new SignedDataEngine(null, failure);
			engine.contentType = encap.getContentType();
			engine.version = sd.getVersion().intValueExact();
			if (encap.getContent() != null) {
				engine.content = new ByteArrayByteSource(ASN1OctetString.getInstance(encap.getContent()).getOctets());
			} else {
				engine.detached = true;
			}
			if (sd.getCertificates() != null) {
				engine.certificates = new CertificateSet();
				for (ASN1Encodable cert : sd.getCertificates()) {
					if (cert.toASN1Primitive() instanceof ASN1Sequence) {
						try {
							engine.certificates.addCertificate(new X509CertificateImpl(cert.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
						} catch (X509Exception e) {
							throw new GeneralSecurityException("Error decoding certificate: " + e.getMessage(), e);
						}
					}
				}
			}
			engine.crls = sd.getCRLs();
			for (ASN1Encodable si : sd.getSignerInfos()) {
				engine.signers.add(factory.create(org.bouncycastle.asn1.cms.SignerInfo.getInstance(si)));
			}
			return engine;
		} catch (GeneralSecurityException e) {
			throw failure.create(e.getMessage(), e);
		} catch (Exception e) {
			throw failure.create("Error decoding SignedData: " + e, e);
		}
	}

	@SuppressWarnings("rawtypes")
	public List getSignerInformation() {
		return signers;
	}

	public SignerInformationInterface getSignerInformation(int index) {
		return (SignerInformationInterface) signers.get(index);
	}

	@SuppressWarnings("unchecked")
	public void addSignerInformation(SignerInformationInterface signer) {
		signers.add(signer);
	}

	public CertificateSet getCertificates() {
		return certificates;
	}

	public void setCertificateSet(CertificateSet certificates) {
		this.certificates = certificates;
	}

	public boolean isDetachedSignature() {
		return detached;
	}

	public void setDetachedSignature(boolean detached) {
		this.detached = detached;
	}

	public void setDetachedContent(ByteSource content) {
		this.detachedContent = content;
	}

	/** The content: the detached one when set, else the encapsulated one (may be null). */
	public ByteSource getContent() {
		return detachedContent != null ? detachedContent : content;
	}

	public int getVersion() {
		return version;
	}

	/** Builds the SignedData; signs pending signers that have a key when {@code sign} is set. */
	public SignedData build(ProviderConfigurationInterface conf, boolean sign) throws GeneralSecurityException {
		try {
			ByteSource source = getContent();
			byte[] data = source == null ? null : readAll(source);
			Map<String, byte[]> digests = new HashMap<>();
			ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
			ASN1EncodableVector infos = new ASN1EncodableVector();
			for (Object o : signers) {
				BaseSignerInformation signer = (BaseSignerInformation) o;
				AlgorithmIdentifier digestAlg = signer.digestAlgorithmIdentifier();
				String name = signer.getMessageDigestAlgorithm();
				if (!digests.containsKey(name)) {
					digests.put(name, data == null ? null : MessageDigest.getInstance(name).digest(data));
					digestAlgs.add(digestAlg);
				}
				infos.add(signer.toSignerInfo(conf, contentType, digests.get(name), sign));
			}
			ContentInfo encap = new ContentInfo(contentType, detached || data == null ? null : new DEROctetString(data));
			ASN1Set certs = null;
			if (certificates != null && certificates.size() > 0) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (X509Certificate cert : certificates.getCertificates()) {
					v.add(ASN1Primitive.fromByteArray(cert.getEncoded()));
				}
				certs = new DLSet(v);
			}
			SignedData sd = new SignedData(new DERSet(digestAlgs), encap, certs, crls, new DLSet(infos));
			version = sd.getVersion().intValueExact();
			return sd;
		} catch (GeneralSecurityException e) {
			throw failure.create(e.getMessage(), e);
		} catch (Exception e) {
			throw failure.create("Error encoding SignedData: " + e, e);
		}
	}

	/** DER (definite-length) ContentInfo(SignedData); signs pending signers. */
	public ByteSource encode(ProviderConfigurationInterface conf) throws GeneralSecurityException {
		SignedData sd = build(conf, true);
		try {
			return new ByteArrayByteSource(new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DL));
		} catch (IOException e) {
			throw failure.create("Error encoding SignedData", e);
		}
	}

	/** Verifies a signer against the given content, or this message's content when null; throws on failure. */
	public void verify(SignerInformationInterface signer, PublicKey key, ByteSource content) throws GeneralSecurityException {
		ByteSource source = content != null ? content : getContent();
		try {
			((BaseSignerInformation) signer).verify(key, source == null ? null : readAll(source));
		} catch (GeneralSecurityException e) {
			throw failure.create(e.getMessage(), e);
		}
	}
}
