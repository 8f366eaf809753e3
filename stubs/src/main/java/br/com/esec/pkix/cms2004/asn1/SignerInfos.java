// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms2004.asn1.SignerInfos (the SDK itself can't be had).
package br.com.esec.pkix.cms2004.asn1;

import org.bouncycastle.asn1.ASN1Set;

/** Read-only view of the SignerInfos of a SignedData, in encoded order. */
public class SignerInfos {

	private final ASN1Set set;

	public SignerInfos(ASN1Set set) {
		this.set = set;
	}

	public int size() {
		return set.size();
	}

	public SignerInfo get(int index) {
		return new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(set.getObjectAt(index)));
	}
}
