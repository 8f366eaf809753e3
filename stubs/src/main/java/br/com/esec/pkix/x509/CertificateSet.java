// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.CertificateSet: the certificates of a CMS message.
package br.com.esec.pkix.x509;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered set of certificates, held as {@link X509CertificateImpl}. */
public class CertificateSet implements Iterable<X509Certificate> {

	private final List<X509Certificate> certificates = new ArrayList<>();

	/** Creates an empty set. */
	public CertificateSet() {
	}

	/** Appends a certificate, converted to X509CertificateImpl. */
	public void addCertificate(X509Certificate certificate) {
		certificates.add(X509CertificateImpl.valueOf(certificate));
	}

	/** The certificates, in insertion order. */
	public X509CertificateImpl[] getCertificates() {
		return certificates.toArray(new X509CertificateImpl[0]);
	}

	/** Number of certificates. */
	public int size() {
		return certificates.size();
	}

	@Override
	public Iterator<X509Certificate> iterator() {
		return certificates.iterator();
	}
}
