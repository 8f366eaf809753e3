// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.DirectoryCertificateManager: certificates read
// from a folder with ROOT_CA, INTERMEDIATE_CA and (optionally) OTHER_PEOPLE sub-folders.
package br.com.esec.sdk.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

/** Certificates from domain sub-folders; each file (DER or PEM, one or more certificates) is named by its file name. */
public class DirectoryCertificateManager extends CertificateManager {

	private static final Logger logger = LoggerFactory.getLogger(DirectoryCertificateManager.class);

	private final File dir;

	/** Creates the manager over a folder. */
	public DirectoryCertificateManager(String dir) {
		this.dir = new File(dir);
	}

	/** Reads the sub-folders; the password is not used. */
	@Override
	public void load(char[] password) throws CertificateManagerException {
		if (!dir.isDirectory()) {
			throw new CertificateManagerException("Not a directory: " + dir);
		}
		clear();
		for (String domain : new String[] { ROOT_CA_DOMAIN, INTERMEDIATE_CA_DOMAIN, OTHER_PEOPLE_DOMAIN }) {
			File[] files = new File(dir, domain).listFiles(File::isFile);
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (File f : files) {
				List<X509CertificateImpl> certs = readCertificates(f);
				for (int i = 0; i < certs.size(); i++) {
					put(domain, i == 0 ? f.getName() : f.getName() + "#" + i, certs.get(i));
				}
			}
		}
	}

	/** The certificates of one file; an unreadable file is logged and gives none. */
	static List<X509CertificateImpl> readCertificates(File f) {
		List<X509CertificateImpl> result = new ArrayList<>();
		try (InputStream in = new FileInputStream(f)) {
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			for (Certificate c : certs) {
				result.add(X509CertificateImpl.valueOf(c));
			}
		} catch (Exception e) {
			logger.warn("Ignoring {}: not a certificate file ({})", f, e.getMessage());
		}
		return result;
	}
}
