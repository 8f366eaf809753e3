// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.imp.X509GeneralName.
package br.com.esec.pkix.x509.imp;

import org.bouncycastle.asn1.x509.GeneralName;

/** A general name (RFC 5280); otherName and rfc822Name come back as their subclasses. */
public class X509GeneralName {

	private final GeneralName name;

	/** Creates the name from its BouncyCastle form. */
	protected X509GeneralName(GeneralName name) {
		this.name = name;
	}

	/** Builds the typed general name for a BouncyCastle one. */
	public static X509GeneralName getInstance(GeneralName name) {
		switch (name.getTagNo()) {
		case GeneralName.otherName:
			return X509OtherName.fromGeneralName(name);
		case GeneralName.rfc822Name:
			return new X509RFC822Name(name);
		default:
			return new X509GeneralName(name);
		}
	}

	/** The RFC 5280 tag (0 = otherName, 1 = rfc822Name, ...). */
	public int getTag() {
		return name.getTagNo();
	}

	/** The BouncyCastle form. */
	public GeneralName toASN1() {
		return name;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
