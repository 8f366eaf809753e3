// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs9.UnstructuredNameAttribute (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs9;

import org.bouncycastle.asn1.ASN1String;

import br.com.esec.pkix.x509.X509Attribute;

/** PKCS#9 unstructured-name attribute (IA5String or DirectoryString). */
public class UnstructuredNameAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.2";

	private UnstructuredNameAttribute() {
	}

	/** The name, whatever string type it is encoded with. */
	public String getUnstructuredName() {
		return ((ASN1String) getValue().toASN1Primitive()).getString();
	}

	/** Makes decoded unstructured-name attributes come back as this class. */
	public static void register() {
		X509Attribute.register(OID, UnstructuredNameAttribute.class);
	}
}
