// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.microsoft.UPN_OtherName (Microsoft UPN otherName).
package br.com.esec.pkix.x509.microsoft;

import org.bouncycastle.asn1.ASN1Encodable;

import br.com.esec.pkix.x509.imp.X509OtherName;

/** The Microsoft user principal name otherName (1.3.6.1.4.1.311.20.2.3, UTF8String). */
public class UPN_OtherName extends X509OtherName {

	/** Type-id of the UPN otherName. */
	public static final String OID = "1.3.6.1.4.1.311.20.2.3";

	/** Creates the otherName from its type-id and value. */
	public UPN_OtherName(String oid, ASN1Encodable value) {
		super(oid, value);
	}

	/** The user principal name. */
	public String getUPN() {
		return getText();
	}
}
