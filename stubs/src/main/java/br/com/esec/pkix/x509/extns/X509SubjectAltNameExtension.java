// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.extns.X509SubjectAltNameExtension.
package br.com.esec.pkix.x509.extns;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import br.com.esec.pkix.x509.X509Extension;
import br.com.esec.pkix.x509.imp.X509GeneralName;
import br.com.esec.pkix.x509.imp.X509GeneralNameList;

/** The subjectAltName extension (2.5.29.17). */
public class X509SubjectAltNameExtension extends X509Extension {

	/** OID of subjectAltName. */
	public static final String OID = "2.5.29.17";

	/** Creates the extension from its DER value. */
	public X509SubjectAltNameExtension(byte[] value) {
		super(value);
	}

	/** The general names, in certificate order. */
	public X509GeneralNameList getNames() {
		List<X509GeneralName> names = new ArrayList<>();
		for (GeneralName gn : GeneralNames.getInstance(getValue()).getNames()) {
			names.add(X509GeneralName.getInstance(gn));
		}
		return new X509GeneralNameList(names);
	}
}
