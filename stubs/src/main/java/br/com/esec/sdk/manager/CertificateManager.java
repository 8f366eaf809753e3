// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.CertificateManager: trusted certificates split
// into domains (root CAs, intermediate CAs, other people).
package br.com.esec.sdk.manager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.CertificatePath;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

/** A store of certificates by domain and alias. */
public abstract class CertificateManager {

	/** Domain of the trusted root CAs (the trust anchors). */
	public static final String ROOT_CA_DOMAIN = "ROOT_CA";
	/** Domain of the intermediate CAs. */
	public static final String INTERMEDIATE_CA_DOMAIN = "INTERMEDIATE_CA";
	/** Domain of other people's (end-entity) certificates. */
	public static final String OTHER_PEOPLE_DOMAIN = "OTHER_PEOPLE";

	/** Key-store alias infix between domain and alias, e.g. "ROOT_CA_SP_myroot". */
	protected static final String ALIAS_SEPARATOR = "_SP_";

	private final Map<String, Map<String, X509CertificateImpl>> domains = new LinkedHashMap<>();

	/** Loads the certificates; the password may be null. */
	public abstract void load(char[] password)
			throws CertificateManagerException, KeyStoreException, NoSuchProviderException;

	/** Adds a certificate under a domain and alias (an equal certificate in the domain is not added twice). */
	protected void put(String domain, String alias, X509CertificateImpl cert) {
		Map<String, X509CertificateImpl> map = domains.computeIfAbsent(domain, d -> new LinkedHashMap<>());
		if (!map.containsValue(cert)) {
			map.put(alias, cert);
		}
	}

	/** Removes every certificate (before a new load). */
	protected void clear() {
		domains.clear();
	}

	/** Domain of a certificate without an explicit one: self-signed root, CA, or other people. */
	protected static String classify(X509CertificateImpl cert) {
		if (cert.isSelfSign()) {
			return ROOT_CA_DOMAIN;
		}
		return cert.getBasicConstraints() >= 0 ? INTERMEDIATE_CA_DOMAIN : OTHER_PEOPLE_DOMAIN;
	}

	/** The domains that hold certificates. */
	public String[] domains() {
		return domains.keySet().toArray(new String[0]);
	}

	/** The aliases of a domain (empty when the domain holds none). */
	public String[] aliases(String domain) throws CertificateManagerException {
		Map<String, X509CertificateImpl> map = domains.get(domain);
		return map == null ? new String[0] : map.keySet().toArray(new String[0]);
	}

	/** The certificate of a domain and alias. */
	public X509CertificateImpl getCertificate(String domain, String alias) throws CertificateManagerException {
		Map<String, X509CertificateImpl> map = domains.get(domain);
		X509CertificateImpl cert = map == null ? null : map.get(alias);
		if (cert == null) {
			throw new CertificateManagerException("No certificate \"" + alias + "\" in domain " + domain);
		}
		return cert;
	}

	/** Every certificate of a domain (empty when the domain holds none). */
	public X509CertificateImpl[] getCertificates(String domain) throws CertificateManagerException {
		Map<String, X509CertificateImpl> map = domains.get(domain);
		List<X509CertificateImpl> list = map == null ? new ArrayList<>() : new ArrayList<>(map.values());
		return list.toArray(new X509CertificateImpl[0]);
	}

	/** The underlying key store, or null when the manager has none. */
	public KeyStore getKeyStore() {
		return null;
	}

	/** A path builder over this manager's CAs. */
	public CertificatePath getCertificatePath() {
		return new CertificatePath(this);
	}
}
