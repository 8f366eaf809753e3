// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.DirectoryReferencedCRLRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the e-Sec SDK's DirectoryReferencedCRLRepository (the SDK itself can't be had): the
 * referenced-CRL repository as DER files in a directory.
 */
public class DirectoryReferencedCRLRepository implements IReferencedCRLRepository {

	private final DirectoryStore store;

	public DirectoryReferencedCRLRepository(File dir) {
		this.store = new DirectoryStore(dir);
	}

	@Override
	public void addCRL(X509CRL crl) {
		try {
			store.put(crl.getEncoded());
		} catch (CRLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public List<X509CRL> getCRLs() {
		List<X509CRL> list = new ArrayList<X509CRL>();
		for (byte[] der : store.all()) {
			try {
				list.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der)));
			} catch (CRLException | CertificateException e) {
				// not a CRL: skipped
			}
		}
		return list;
	}
}
