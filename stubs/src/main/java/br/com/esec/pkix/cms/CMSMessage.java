// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms.CMSMessage (the SDK itself can't be had).
package br.com.esec.pkix.cms;

import org.bouncycastle.asn1.cms.ContentInfo;

import br.com.esec.asn1.ByteSource;
import br.com.esec.pkcs.pkcs7.SignedDataEngine;

/** An RFC 5652 message: raw data or signed data. */
public abstract class CMSMessage {

	/** Asks for CMS classes when reading; getCMSInstance always gives them here, so this changes nothing. */
	public static void setForceCMSUse(boolean force) {
		// getCMSInstance reads every SignedData as a CMSSignedMessage
	}

	/** Parses a ContentInfo(SignedData) into a CMSSignedMessage. */
	public static CMSMessage getCMSInstance(ByteSource source) throws CMSMessageException {
		ContentInfo info;
		try {
			info = SignedDataEngine.parseContentInfo(SignedDataEngine.readAll(source));
		} catch (Exception e) {
			throw new CMSMessageException("Not a CMS message: " + e, e);
		}
		return new CMSSignedMessage(info);
	}

	/** Parses a detached SignedData and attaches the content to it. */
	public static CMSMessage getCMSInstance(ByteSource content, ByteSource signature) throws CMSMessageException {
		CMSSignedMessage message = (CMSSignedMessage) getCMSInstance(signature);
		message.setDetachedContent(content);
		return message;
	}

	/** Wraps any failure in a CMSMessageException. */
	static CMSMessageException failure(String message, Throwable cause) {
		return cause instanceof CMSMessageException && message != null && message.equals(cause.getMessage())
				? (CMSMessageException) cause
				: new CMSMessageException(message == null ? String.valueOf(cause) : message, cause);
	}
}
