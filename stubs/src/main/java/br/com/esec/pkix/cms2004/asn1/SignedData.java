// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms2004.asn1.SignedData (the SDK itself can't be had).
package br.com.esec.pkix.cms2004.asn1;

/** Read-only view of an RFC 5652 SignedData. */
public class SignedData {

	private final org.bouncycastle.asn1.cms.SignedData signedData;

	public SignedData(org.bouncycastle.asn1.cms.SignedData signedData) {
		this.signedData = signedData;
	}

	public SignerInfos getSignerInfos() {
		return new SignerInfos(signedData.getSignerInfos());
	}
}
