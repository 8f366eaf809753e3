// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.TSPToken (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

import java.io.IOException;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

import br.com.esec.SignerInformationInterface;
import br.com.esec.pkcs.pkcs7.SignerInformation;
import br.com.esec.pkix.cms2004.asn1.SignerInfo;

/** An RFC 3161 time-stamp token, decoded once when it is built. */
public abstract class TSPToken {

	private final TimeStampToken token;
	private final TSPTokenInfo tokenInfo;
	private final SignerInformation signerInformation;

	/** Decodes the token from the DER of its ContentInfo (SignedData over a TSTInfo). */
	protected TSPToken(byte[] encoded) throws TSPDecodingException {
		try {
			token = new TimeStampToken(new CMSSignedData(encoded));
			tokenInfo = new TSPTokenInfo(token.getTimeStampInfo());
			org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData
					.getInstance(token.toCMSSignedData().toASN1Structure().getContent());
			signerInformation = new SignerInformation(
					new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0))));
		} catch (Exception e) {
			throw new TSPDecodingException("Error decoding time-stamp token: " + e.getMessage(), e);
		}
	}

	/** The TSA's signer information. */
	public SignerInformationInterface getSignerInformation() {
		return signerInformation;
	}

	/** The TSTInfo of the token. */
	public TSPTokenInfo getTokenInfo() {
		return tokenInfo;
	}

	/** The DER of the token's ContentInfo. */
	public byte[] getEncoded() throws IOException {
		return token.getEncoded();
	}
}
