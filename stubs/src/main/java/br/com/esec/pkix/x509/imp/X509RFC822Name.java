// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.imp.X509RFC822Name.
package br.com.esec.pkix.x509.imp;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.GeneralName;

/** An rfc822Name (e-mail address) general name. */
public class X509RFC822Name extends X509GeneralName {

	X509RFC822Name(GeneralName name) {
		super(name);
	}

	/** The e-mail address. */
	public String getText() {
		return DERIA5String.getInstance(toASN1().getName()).getString();
	}
}
