// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs9.MessageDigestAttribute (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs9;

import org.bouncycastle.asn1.DEROctetString;

import br.com.esec.pkix.x509.X509Attribute;

/** PKCS#9 message-digest attribute. */
public class MessageDigestAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.4";

	private MessageDigestAttribute() {
	}

	public MessageDigestAttribute(byte[] digest) {
		super(OID, new DEROctetString(digest));
	}
}
