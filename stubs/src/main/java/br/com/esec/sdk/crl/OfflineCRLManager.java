// Stand-in for the e-Sec SDK class br.com.esec.sdk.crl.OfflineCRLManager: CRLs only from the repository folder.
package br.com.esec.sdk.crl;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;

/** Answers from the stored CRLs only, never from the network; an outdated CRL is used (and logged). */
public class OfflineCRLManager implements CRLManagerInterface {

	private static final Logger logger = LoggerFactory.getLogger(OfflineCRLManager.class);

	private final FileCRLRepository repository;

	/** Creates the manager over a repository. */
	public OfflineCRLManager(FileCRLRepository repository) {
		this.repository = repository;
	}

	@Override
	public X509CRLImpl getCRL(X509CertificateImpl cert, X509CertificateImpl issuer, Date date)
			throws CRLRepositoryException {
		X509CRLImpl crl = null;
		List<String> urls = CRLManager.distributionPoints(cert);
		for (String url : urls) {
			X509CRLImpl stored = repository.get(FileCRLRepository.key(url));
			if (stored != null && FileCRLRepository.isIssuedBy(stored, issuer)) {
				crl = stored;
				break;
			}
		}
		if (crl == null) {
			crl = repository.findByIssuer(issuer);
		}
		if (crl == null && urls.isEmpty()) {
			return null;
		}
		if (crl == null) {
			throw new CRLRepositoryException(
					"No CRL of " + issuer.getSubject().getName() + " in the offline repository " + repository);
		}
		if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())) {
			logger.warn("Using an outdated CRL of {} (next update {})", issuer.getSubject().getName(), crl.getNextUpdate());
		}
		return crl;
	}
}
