// Stand-in for the e-Sec SDK class br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute (the SDK itself can't be had).
package br.com.esec.pkix.etsi;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import br.com.esec.pkix.tsp.PKCS7TSPToken;
import br.com.esec.pkix.tsp.TSPDecodingException;
import br.com.esec.pkix.tsp.TSPToken;
import br.com.esec.pkix.x509.X509Attribute;

/**
 * Stand-in for the e-Sec SDK's ETSISignatureTimeStampTokenAttribute (the SDK itself can't be had):
 * the signature-time-stamp unsigned attribute, id-aa-signatureTimeStampToken, whose value is the
 * RFC 3161 token's ContentInfo.
 */
public class ETSISignatureTimeStampTokenAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.16.2.14";

	private TSPToken token;

	ETSISignatureTimeStampTokenAttribute() {
	}

	/** A signature time-stamp holding the given token. */
	public ETSISignatureTimeStampTokenAttribute(TSPToken token) throws IOException {
		this(OID, token);
	}

	/** An attribute of the given time-stamp type holding the token. */
	protected ETSISignatureTimeStampTokenAttribute(String oid, TSPToken token) throws IOException {
		super(oid, ASN1Primitive.fromByteArray(token.getEncoded()));
		this.token = token;
	}

	/** The time-stamp token, decoded on first use. */
	public TSPToken getToken() throws GeneralSecurityException {
		if (token == null) {
			try {
				token = new PKCS7TSPToken(getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
			} catch (TSPDecodingException | IOException e) {
				throw new GeneralSecurityException("Invalid time-stamp token in attribute " + getOid() + ": " + e.getMessage(), e);
			}
		}
		return token;
	}

	public static void register() {
		X509Attribute.register(OID, ETSISignatureTimeStampTokenAttribute.class);
	}
}
