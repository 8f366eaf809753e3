// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.FileCertificateManager: trusted certificates
// from a PKCS#12 file.
package br.com.esec.sdk.manager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

/**
 * Certificates from a key store file. An alias "&lt;DOMAIN&gt;_SP_&lt;name&gt;" puts the certificate in that domain;
 * other certificates (and the chains of key entries) go to ROOT_CA when self-signed, INTERMEDIATE_CA when a CA,
 * OTHER_PEOPLE otherwise.
 */
public class FileCertificateManager extends CertificateManager {

	private final String path;
	private final String type;
	private KeyStore keyStore;

	/** Creates the manager over a PKCS#12 file. */
	public FileCertificateManager(String path) {
		this(path, "PKCS12");
	}

	/** Creates the manager over a key store file of the given type. */
	protected FileCertificateManager(String path, String type) {
		this.path = path;
		this.type = type;
	}

	/** Loads the key store with the password (null or empty for none). */
	@Override
	public void load(char[] password) throws CertificateManagerException, KeyStoreException {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password);
		} catch (Exception e) {
			throw new CertificateManagerException("Cannot load " + type + " file " + path + ": " + e.getMessage(), e);
		}
		clear();
		for (String alias : Collections.list(ks.aliases())) {
			String domain = null;
			String name = alias;
			for (String d : new String[] { ROOT_CA_DOMAIN, INTERMEDIATE_CA_DOMAIN, OTHER_PEOPLE_DOMAIN }) {
				if (alias.toUpperCase().startsWith(d + ALIAS_SEPARATOR)) {
					domain = d;
					name = alias.substring(d.length() + ALIAS_SEPARATOR.length());
				}
			}
			Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias) : null;
			if (chain == null) {
				Certificate c = ks.getCertificate(alias);
				chain = c == null ? new Certificate[0] : new Certificate[] { c };
			}
			for (int i = 0; i < chain.length; i++) {
				X509CertificateImpl cert = X509CertificateImpl.valueOf(chain[i]);
				put(i == 0 && domain != null ? domain : classify(cert), i == 0 ? name : name + "#" + i, cert);
			}
		}
		this.keyStore = ks;
	}

	/** The loaded key store (null before load). */
	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}
}
