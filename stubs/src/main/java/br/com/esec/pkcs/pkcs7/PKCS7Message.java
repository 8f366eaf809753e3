// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7Message (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

import br.com.esec.asn1.ByteSource;

/** A PKCS#7 message: raw data, signed data, or signed-and-enveloped data. */
public abstract class PKCS7Message {

	/** Parses a ContentInfo: SignedData gives a PKCS7SignedMessage, (Signed)EnvelopedData a PKCS7SignedAndEnvelopedMessage. */
	public static PKCS7Message getInstance(ByteSource source) throws PKCS7MessageException {
		ContentInfo info;
		try {
			info = SignedDataEngine.parseContentInfo(SignedDataEngine.readAll(source));
		} catch (Exception e) {
			throw new PKCS7MessageException("Not a PKCS#7 message: " + e, e);
		}
		ASN1ObjectIdentifier type = info.getContentType();
		if (CMSObjectIdentifiers.signedData.equals(type)) {
			return new PKCS7SignedMessage(info);
		}
		if (CMSObjectIdentifiers.signedAndEnvelopedData.equals(type) || CMSObjectIdentifiers.envelopedData.equals(type)) {
			return new PKCS7SignedAndEnvelopedMessage(info);
		}
		throw new PKCS7MessageException("Unsupported PKCS#7 content type " + type);
	}

	/** Parses a detached SignedData and attaches the content to it. */
	public static PKCS7Message getInstance(ByteSource content, ByteSource signature) throws PKCS7MessageException {
		PKCS7Message message = getInstance(signature);
		if (!(message instanceof PKCS7SignedMessage)) {
			throw new PKCS7MessageException("Not a PKCS#7 SignedData");
		}
		((PKCS7SignedMessage) message).setDetachedContent(content);
		return message;
	}

	/** Wraps any failure in a PKCS7MessageException. */
	static PKCS7MessageException failure(String message, Throwable cause) {
		return cause instanceof PKCS7MessageException && message.equals(cause.getMessage()) ? (PKCS7MessageException) cause
				: new PKCS7MessageException(message == null ? String.valueOf(cause) : message, cause);
	}
}
