// Stand-in helper for the e-Sec SDK's ASN.1 values that callers read with getBytes() (the SDK itself can't be had).
package br.com.esec.pkix.cms2004.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

import br.com.esec.asn1.EncodingException;

/** An ASN.1 value whose DER encoding callers read. */
public class EncodedValue {

	private final ASN1Encodable value;

	public EncodedValue(ASN1Encodable value) {
		this.value = value;
	}

	/** The DER encoding. */
	public byte[] getBytes() throws EncodingException {
		try {
			return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new EncodingException("Error encoding " + value.getClass().getSimpleName(), e);
		}
	}
}
