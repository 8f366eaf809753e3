// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.CertificateVerifier: verifies a certificate
// path at a date against the trust anchors of a CertificateManager, with CRLs from a CRLManagerInterface.
package br.com.esec.sdk.certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.exceptions.CertificateVerifierException;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;
import br.com.esec.sdk.manager.CertificateManager;

/**
 * Checks each certificate of the path (validity at the date, signature by its issuer, CA constraints, revocation)
 * and that the path ends at a root of the manager's ROOT_CA domain. Failure codes are those of
 * {@link CertificateVerifierException}.
 */
public class CertificateVerifier {

	private static final Logger logger = LoggerFactory.getLogger(CertificateVerifier.class);

	private final boolean buildPath;
	private final CertificateManager manager;
	private final CRLManagerInterface crlManager;
	private final boolean checkRevocation;

	/**
	 * Creates the verifier.
	 *
	 * @param buildPath complete the given certificates into a path with the manager's CAs
	 * @param manager trusted certificates (roots in ROOT_CA)
	 * @param crlManager source of CRLs (may be null when revocation is not checked)
	 * @param checkRevocation whether to check revocation with CRLs
	 */
	public CertificateVerifier(boolean buildPath, CertificateManager manager, CRLManagerInterface crlManager,
			boolean checkRevocation) {
		this.buildPath = buildPath;
		this.manager = manager;
		this.crlManager = crlManager;
		this.checkRevocation = checkRevocation && crlManager != null;
	}

	/** Creates the verifier; revocation is checked when a CRL manager is given. */
	public CertificateVerifier(boolean buildPath, CertificateManager manager, CRLManagerInterface crlManager) {
		this(buildPath, manager, crlManager, crlManager != null);
	}

	/** Verifies certs[0] (the other certificates are its chain or candidate issuers) at the date (null = now). */
	public CertificateStatusChain verify(X509CertificateImpl[] certs, Date date) {
		Date at = date == null ? new Date() : date;
		CertificatePath builder = new CertificatePath(manager);
		CertificateStatus[] path;
		if (buildPath) {
			path = builder.getCertificationPath(certs);
		} else {
			path = new CertificateStatus[certs.length];
			for (int i = 0; i < certs.length; i++) {
				path[i] = new CertificateStatus(certs[i]);
			}
		}
		for (int i = 0; i < path.length; i++) {
			X509CertificateImpl cert = path[i].getCertificate();
			X509CertificateImpl issuer = i + 1 < path.length ? path[i + 1].getCertificate()
					: (cert.isSelfSign() ? cert : null);
			checkCertificate(path[i], issuer, i > 0, at);
		}
		X509CertificateImpl top = path[path.length - 1].getCertificate();
		List<X509CertificateImpl> roots = builder.domain(CertificateManager.ROOT_CA_DOMAIN);
		if (!top.isSelfSign()) {
			path[0].addException(new CertificateVerifierException(CertificateVerifierException.CHAIN_NOT_TRUSTED,
					"Chain of trust broken: issuer of " + top.getSubject().getName() + " not found"));
		} else if (!roots.contains(top)) {
			path[0].addException(new CertificateVerifierException(CertificateVerifierException.CHAIN_NOT_TRUSTED,
					"Chain of trust broken: root " + top.getSubject().getName() + " is not trusted"));
		}
		return new CertificateStatusChain(path);
	}

	private void checkCertificate(CertificateStatus status, X509CertificateImpl issuer, boolean isCA, Date at) {
		X509CertificateImpl cert = status.getCertificate();
		String name = cert.getSubject().getName();
		try {
			cert.checkValidity(at);
		} catch (CertificateExpiredException e) {
			status.addException(new CertificateVerifierException(CertificateVerifierException.CERTIFICATE_EXPIRED,
					"Certificate expired: " + name + " (not after " + cert.getNotAfter() + ")"));
		} catch (CertificateNotYetValidException e) {
			status.addException(new CertificateVerifierException(CertificateVerifierException.CERTIFICATE_NOT_YET_VALID,
					"Certificate not yet valid: " + name + " (not before " + cert.getNotBefore() + ")"));
		}
		if (issuer != null) {
			try {
				cert.verify(issuer.getPublicKey());
			} catch (Exception e) {
				status.addException(new CertificateVerifierException(CertificateVerifierException.INVALID_SIGNATURE,
						"Invalid signature on certificate " + name + ": " + e.getMessage()));
			}
		}
		if (isCA) {
			boolean[] keyUsage = cert.getKeyUsage();
			if (cert.getBasicConstraints() < 0 || (keyUsage != null && !keyUsage[5])) {
				status.addException(new CertificateVerifierException(CertificateVerifierException.NOT_A_CA,
						"Certificate is not a CA certificate: " + name));
			}
		}
		if (checkRevocation && issuer != null && issuer != cert) {
			checkRevocation(status, issuer, at);
		}
	}

	private void checkRevocation(CertificateStatus status, X509CertificateImpl issuer, Date at) {
		X509CertificateImpl cert = status.getCertificate();
		String name = cert.getSubject().getName();
		X509CRLImpl crl;
		try {
			crl = crlManager.getCRL(cert, issuer, at);
		} catch (CRLRepositoryException e) {
			logger.warn("No CRL for {}: {}", name, e.getMessage());
			status.addException(new CertificateVerifierException(CertificateVerifierException.CRL_NOT_AVAILABLE,
					"CRL not available for certificate " + name + ": " + e.getMessage()));
			return;
		}
		if (crl == null) {
			logger.debug("No CRL applies to {} (no distribution point)", name);
			return;
		}
		status.addCRL(crl);
		try {
			crl.verify(issuer.getPublicKey());
		} catch (Exception e) {
			status.addException(new CertificateVerifierException(CertificateVerifierException.CRL_INVALID,
					"Invalid CRL signature for issuer " + issuer.getSubject().getName() + ": " + e.getMessage()));
			return;
		}
		X509CRLEntry entry = crl.getRevokedCertificate(cert);
		if (entry != null && (entry.getRevocationDate() == null || !entry.getRevocationDate().after(at))) {
			status.addException(new CertificateVerifierException(CertificateVerifierException.CERTIFICATE_REVOKED,
					"Certificate revoked: " + name + " (on " + entry.getRevocationDate() + ")"));
		}
	}
}
