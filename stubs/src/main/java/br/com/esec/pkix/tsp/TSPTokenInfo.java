// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.TSPTokenInfo (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

import br.com.esec.asn1.ASN1ObjectIdentifier;

/** View of a token's TSTInfo. */
public class TSPTokenInfo {

	private final TimeStampTokenInfo info;

	public TSPTokenInfo(TimeStampTokenInfo info) {
		this.info = info;
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(info.toASN1Structure().getMessageImprint());
	}

	public Date getGenTime() {
		return info.getGenTime();
	}

	/** The TSA policy. */
	public ASN1ObjectIdentifier getPolicy() {
		return info.getPolicy() == null ? null : new ASN1ObjectIdentifier(info.getPolicy());
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber();
	}
}
