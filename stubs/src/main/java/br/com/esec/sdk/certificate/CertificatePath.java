// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.CertificatePath: builds the path from a
// certificate to a root with the CAs of a CertificateManager.
package br.com.esec.sdk.certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

/** Path building over the INTERMEDIATE_CA and ROOT_CA domains of a manager. */
public class CertificatePath {

	private static final Logger logger = LoggerFactory.getLogger(CertificatePath.class);

	private final CertificateManager manager;

	/** Creates the builder over a manager. */
	public CertificatePath(CertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * The path of certs[0], leaf first, root last; the other given certificates are extra candidate issuers.
	 * When no issuer is found the partial path is returned.
	 */
	public CertificateStatus[] getCertificationPath(X509CertificateImpl[] certs) {
		List<X509CertificateImpl> candidates = new ArrayList<>(Arrays.asList(certs).subList(1, certs.length));
		candidates.addAll(domain(CertificateManager.INTERMEDIATE_CA_DOMAIN));
		candidates.addAll(domain(CertificateManager.ROOT_CA_DOMAIN));
		List<X509CertificateImpl> path = new ArrayList<>();
		X509CertificateImpl current = certs[0];
		while (current != null && !path.contains(current)) {
			path.add(current);
			if (current.isSelfSign()) {
				break;
			}
			X509CertificateImpl next = null;
			for (X509CertificateImpl c : candidates) {
				if (current.isIssuedBy(c)) {
					next = c;
					break;
				}
			}
			current = next;
		}
		CertificateStatus[] result = new CertificateStatus[path.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new CertificateStatus(path.get(i));
		}
		return result;
	}

	/** The certificates of a domain of the manager (none when it has no manager or fails). */
	List<X509CertificateImpl> domain(String domain) {
		if (manager == null) {
			return new ArrayList<>();
		}
		try {
			return Arrays.asList(manager.getCertificates(domain));
		} catch (CertificateManagerException e) {
			logger.warn("Cannot read domain {}: {}", domain, e.getMessage());
			return new ArrayList<>();
		}
	}
}
