// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms2004.asn1.SignerInfo (the SDK itself can't be had).
package br.com.esec.pkix.cms2004.asn1;

import org.bouncycastle.asn1.ASN1Set;

/** Read-only view of an RFC 5652 SignerInfo. */
public class SignerInfo {

	private final org.bouncycastle.asn1.cms.SignerInfo signerInfo;

	public SignerInfo(org.bouncycastle.asn1.cms.SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	/** The signature value, or null while the signer is not signed yet. */
	public byte[] getSignature() {
		byte[] value = signerInfo.getEncryptedDigest().getOctets();
		return value.length == 0 ? null : value;
	}

	/** The signed attributes as signed (a universal SET), or null when there are none. */
	public EncodedValue getSignedAttrs() {
		ASN1Set attrs = signerInfo.getAuthenticatedAttributes();
		return attrs == null ? null : new EncodedValue(attrs);
	}

	/** The BouncyCastle SignerInfo. */
	public org.bouncycastle.asn1.cms.SignerInfo toASN1() {
		return signerInfo;
	}
}
