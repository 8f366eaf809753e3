// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7RawMessage (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import br.com.esec.asn1.ByteSource;

/** Raw PKCS#7 "data" content. */
public class PKCS7RawMessage extends PKCS7Message {

	private final ByteSource source;

	public PKCS7RawMessage(ByteSource source) {
		this.source = source;
	}

	/** The content bytes. */
	public ByteSource getByteSource() {
		return source;
	}
}
