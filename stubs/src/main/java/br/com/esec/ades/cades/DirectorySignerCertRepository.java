// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.DirectorySignerCertRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the e-Sec SDK's DirectorySignerCertRepository (the SDK itself can't be had): the
 * certificate repository as DER files in a directory.
 */
public class DirectorySignerCertRepository implements ISignerCertificateRepository {

	private final DirectoryStore store;

	public DirectorySignerCertRepository(File dir) {
		this.store = new DirectoryStore(dir);
	}

	@Override
	public void addCertificate(X509Certificate certificate) {
		try {
			store.put(certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public List<X509Certificate> getCertificates() {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		for (byte[] der : store.all()) {
			try {
				list.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
			} catch (CertificateException e) {
				// not a certificate: skipped
			}
		}
		return list;
	}
}
