// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs9.SigningTimeAttribute (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs9;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

import br.com.esec.pkix.x509.X509Attribute;

/** PKCS#9 signing-time attribute; the time is kept to the second (UTCTime before 2050). */
public class SigningTimeAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.5";

	private SigningTimeAttribute() {
	}

	public SigningTimeAttribute(Date signingTime) {
		super(OID, new Time(signingTime));
	}

	public Date getSigningTime() {
		return Time.getInstance(getValue()).getDate();
	}

	/** Makes decoded signing-time attributes come back as this class. */
	public static void register() {
		X509Attribute.register(OID, SigningTimeAttribute.class);
	}
}
