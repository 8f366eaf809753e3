// Stand-in for the e-Sec SDK class br.com.esec.sdk.crl.CRLManager: downloads each certificate's CRL from its
// HTTP distribution points into a FileCRLRepository and reuses it while it is current.
package br.com.esec.sdk.crl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;

/**
 * Online CRLs: the cached copy of a distribution point is used while its nextUpdate is in the future, otherwise the
 * CRL is downloaded (through the JVM's proxy settings), checked against the issuer and stored.
 */
public class CRLManager implements CRLManagerInterface {

	private static final Logger logger = LoggerFactory.getLogger(CRLManager.class);

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	private final FileCRLRepository repository;
	private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

	/** Creates the manager over a repository. */
	public CRLManager(FileCRLRepository repository) {
		this.repository = repository;
	}

	@Override
	public X509CRLImpl getCRL(X509CertificateImpl cert, X509CertificateImpl issuer, Date date)
			throws CRLRepositoryException {
		List<String> urls = distributionPoints(cert);
		X509CRLImpl stale = null;
		StringBuilder errors = new StringBuilder();
		for (String url : urls) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				continue;
			}
			String key = FileCRLRepository.key(url);
			synchronized (locks.computeIfAbsent(key, k -> new Object())) {
				X509CRLImpl cached = repository.get(key);
				if (cached != null && FileCRLRepository.isIssuedBy(cached, issuer)) {
					if (cached.getNextUpdate() == null || cached.getNextUpdate().after(new Date())) {
						return cached;
					}
					stale = cached;
				}
				try {
					X509CRLImpl crl = download(url);
					if (!FileCRLRepository.isIssuedBy(crl, issuer)) {
						throw new CRLRepositoryException("CRL from " + url + " is not issued by " + issuer.getSubject());
					}
					repository.put(key, crl);
					logger.debug("CRL downloaded from {}", url);
					return crl;
				} catch (Exception e) {
					logger.warn("Cannot download CRL from {}: {}", url, e.getMessage());
					errors.append(url).append(": ").append(e.getMessage()).append("; ");
				}
			}
		}
		if (stale != null) {
			logger.warn("Using an outdated CRL of {} (next update {})", issuer.getSubject().getName(), stale.getNextUpdate());
			return stale;
		}
		if (urls.isEmpty()) {
			logger.debug("{} has no CRL distribution point; using a stored CRL of its issuer if any",
					cert.getSubject().getName());
			return repository.findByIssuer(issuer);
		}
		throw new CRLRepositoryException("No CRL could be obtained for " + cert.getSubject().getName() + ": " + errors);
	}

	/** The URIs of the certificate's CRL distribution points, in order. */
	static List<String> distributionPoints(X509CertificateImpl cert) {
		List<String> urls = new ArrayList<>();
		byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (ext == null) {
			return urls;
		}
		CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
		for (DistributionPoint dp : cdp.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
				for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
					if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
						urls.add(ASN1IA5String.getInstance(gn.getName()).getString());
					}
				}
			}
		}
		return urls;
	}

	private static X509CRLImpl download(String url) throws IOException, java.security.cert.CRLException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (conn instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
		}
		try (InputStream in = conn.getInputStream()) {
			return new X509CRLImpl(in.readAllBytes());
		}
	}
}
