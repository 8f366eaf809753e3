// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.exp.asn1.Attribute: the raw ASN.1
// Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }, over BouncyCastle.
package br.com.esec.pkix.x509.exp.asn1;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;

import br.com.esec.asn1.DecodingException;

/** Raw ASN.1 attribute: a type OID and its values. */
public class Attribute {

	private org.bouncycastle.asn1.cms.Attribute attribute;

	/** Creates an empty attribute, to be filled by {@link #decode(byte[], int, int)}. */
	public Attribute() {
	}

	/** Decodes the DER attribute found in buf[offset, offset+length). */
	public void decode(byte[] buf, int offset, int length) throws DecodingException {
		try {
			attribute = org.bouncycastle.asn1.cms.Attribute.getInstance(
					ASN1Primitive.fromByteArray(Arrays.copyOfRange(buf, offset, offset + length)));
		} catch (Exception e) {
			throw new DecodingException("Error decoding attribute: " + e.getMessage(), e);
		}
	}

	/** The BouncyCastle form of the attribute. */
	public org.bouncycastle.asn1.cms.Attribute toASN1() {
		return attribute;
	}
}
