// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs9.CounterSignatureAttribute (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs9;

import br.com.esec.pkix.cms2004.asn1.SignerInfo;
import br.com.esec.pkix.x509.X509Attribute;

/** PKCS#9 counter-signature attribute (decoding only). */
public class CounterSignatureAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.6";

	private CounterSignatureAttribute() {
	}

	/** The counter-signer's SignerInfo. */
	public SignerInfo getSignerInfo() {
		return new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(getValue()));
	}

	/** Makes decoded counter-signature attributes come back as this class. */
	public static void register() {
		X509Attribute.register(OID, CounterSignatureAttribute.class);
	}
}
