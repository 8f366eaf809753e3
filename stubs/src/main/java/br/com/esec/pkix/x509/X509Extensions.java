// Stand-in for the e-Sec SDK's certificate extensions container (returned by X509CertificateImpl.getExtensions).
package br.com.esec.pkix.x509;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;

import br.com.esec.pkix.x509.extns.X509SubjectAltNameExtension;

/** The extensions of a certificate, looked up by OID. */
public class X509Extensions {

	private final X509Certificate cert;

	/** Creates the view over a certificate's extensions. */
	public X509Extensions(X509Certificate cert) {
		this.cert = cert;
	}

	/** The extension with the given OID (typed for subjectAltName), or null when absent. */
	public X509Extension getExtension(String oid) {
		byte[] ext = cert.getExtensionValue(oid);
		if (ext == null) {
			return null;
		}
		byte[] value = ASN1OctetString.getInstance(ext).getOctets();
		if (X509SubjectAltNameExtension.OID.equals(oid)) {
			return new X509SubjectAltNameExtension(value);
		}
		return new X509Extension(value);
	}
}
