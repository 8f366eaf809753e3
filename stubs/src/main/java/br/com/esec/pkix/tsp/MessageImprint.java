// Stand-in helper for the e-Sec SDK's TSP message imprint (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

import br.com.esec.pkix.cms2004.asn1.EncodedValue;

/** The MessageImprint of a TSTInfo. */
public class MessageImprint {

	private final org.bouncycastle.asn1.tsp.MessageImprint imprint;

	public MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
		this.imprint = imprint;
	}

	/** The hash that was time-stamped. */
	public byte[] getHashedMessage() {
		return imprint.getHashedMessage();
	}

	/** The MessageImprint SEQUENCE. */
	public EncodedValue getMessageImprint() {
		return new EncodedValue(imprint);
	}
}
