// Stand-in for the e-Sec SDK class br.com.esec.pkix.tsp.TokenAttribute (the SDK itself can't be had).
package br.com.esec.pkix.tsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

import br.com.esec.pkix.x509.X509Attribute;

/**
 * The signature time-stamp unsigned attribute (1.2.840.113549.1.9.16.2.14) holding a token. It has no
 * OID field of its own, so decoded 2.14 attributes come back as ETSISignatureTimeStampTokenAttribute.
 */
public class TokenAttribute extends X509Attribute {

	public TokenAttribute(TSPToken token) throws IOException {
		super("1.2.840.113549.1.9.16.2.14", ASN1Primitive.fromByteArray(token.getEncoded()));
	}
}
