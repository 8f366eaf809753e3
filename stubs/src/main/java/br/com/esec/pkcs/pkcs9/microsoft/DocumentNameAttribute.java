// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs9.microsoft.DocumentNameAttribute (the SDK itself
// can't be had): Microsoft CAPICOM's document-name attribute.
package br.com.esec.pkcs.pkcs9.microsoft;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.DEROctetString;

import br.com.esec.pkix.x509.X509Attribute;

/** CAPICOM document name (1.3.6.1.4.1.311.88.2.1): an OCTET STRING holding the name in UTF-16LE. */
public class DocumentNameAttribute extends X509Attribute {

	public static final String OID = "1.3.6.1.4.1.311.88.2.1";

	private DocumentNameAttribute() {
	}

	public DocumentNameAttribute(String documentName) {
		super(OID, new DEROctetString(documentName.getBytes(StandardCharsets.UTF_16LE)));
	}
}
