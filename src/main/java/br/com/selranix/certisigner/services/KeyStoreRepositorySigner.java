/*
 * Exposes the certificate manager's repository as a signer repository backed by a Java KeyStore.
 * The constructor registers the J128 provider, takes the default certificate manager from
 * ReliableCertificatesRepositoryService and then calls getKeyStore, whose result is kept in the
 * inherited keyStore field. The user-certificate listing, alias lookup, certificate adding and
 * chain-building methods all read that field. Other people's certificates are instead fetched from
 * the manager's other-people domain on every call. The certificateManager field is static, so
 * constructing any instance replaces the manager used by every instance.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.j128.J128;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
final class KeyStoreRepositorySigner extends RepositoryService implements RepositorySignerInterface {

	/**
	 * Class logger
	 */
	private static Logger logger = LoggerFactory.getLogger(KeyStoreRepositorySigner.class);

	/**
	 * Certificate manager backing the repository
	 */
	private static CertificateManager certificateManager = null;

	/**
	 * Constructor
	 * 
	 * @throws SignerException
	 */
	public KeyStoreRepositorySigner() throws SignerException {
		// Trace logging of the constructor's parameter types is best effort: any failure is
		// swallowed so that logging never stops construction.
		if (logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}

		// The provider is added only when no provider named J128 is registered yet, so repeated
		// constructions do not register it again. Any failure here becomes SignerException(2, 1,
		// 1).
		try {
			if (Security.getProvider("J128") == null) {
				Security.addProvider(new J128());
			}
		} catch (Exception e) {
			throw new SignerException(2, 1, 1,
					"Error adding providers to start RepoSignerService", e);
		}

		// Order matters: the static manager must be set before getKeyStore, which dereferences it
		// on its first line. Because the field is static, this assignment also changes the manager
		// seen by instances built earlier.
		certificateManager = ReliableCertificatesRepositoryService.getInstance().getDefaultCertificateManager();
		keyStore = getKeyStore();
	}

	@Override
	public final String getRepoName() {
		return "Repo";
	}

	/**
	 * Returns the keyStore used. If the certificate manager has none, a new
	 * one is built from the root and intermediate CA certificates.
	 * 
	 * @return The keyStore used.
	 * @throws SignerException
	 */
	@Override
	public final KeyStore getKeyStore() throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// The manager's own keyStore always wins. A local one is built only when the manager
		// returns null and none was built before, so entries added to it are kept.
		KeyStore managerKeyStore = certificateManager.getKeyStore();
		if (managerKeyStore != null)
			keyStore = managerKeyStore;

		// The local store is of the default type and starts empty because it is loaded from a null
		// stream. Root CA entries are written first and intermediate CA entries second, so if both
		// domains share an alias the intermediate certificate overwrites the root one. Each
		// checked failure is rethrown as SignerException(0, 0, 0) with the exception name as its
		// message.
		if (keyStore == null) {
			try {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, "0".toCharArray());

				String[] rootCAAliases = certificateManager.aliases(CertificateManager.ROOT_CA_DOMAIN);
				String[] intermediateCAAliases = certificateManager.aliases(CertificateManager.INTERMEDIATE_CA_DOMAIN);

				for (int i = 0; i < rootCAAliases.length; i++) {
					keyStore.setCertificateEntry(rootCAAliases[i], certificateManager
							.getCertificate(CertificateManager.ROOT_CA_DOMAIN, rootCAAliases[i]));
				}
				for (int i = 0; i < intermediateCAAliases.length; i++) {
					keyStore.setCertificateEntry(intermediateCAAliases[i],
							certificateManager.getCertificate(CertificateManager.INTERMEDIATE_CA_DOMAIN,
									intermediateCAAliases[i]));
				}

			} catch (NoSuchAlgorithmException e) {
				throw new SignerException(0, 0, 0,
						"NoSuchAlgorithmException: ", e);
			} catch (CertificateException e) {
				throw new SignerException(0, 0, 0,
						"CertificateException: ", e);
			} catch (IOException e) {
				throw new SignerException(0, 0, 0,
						"IOException: ", e);
			} catch (KeyStoreException e) {
				throw new SignerException(0, 0, 0,
						"KeyStoreException: ", e);
			} catch (CertificateManagerException e) {
				throw new SignerException(0, 0, 0,
						"CertificateManagerException: ", e);
			}
		}
		return keyStore;
	}

	/**
	 * Obtains the user certificates available in the repository KeyStore,
	 * skipping CA and other people's entries.
	 * 
	 * @return CertificateAndKey[]
	 * @throws GeneralSecurityException
	 * @throws SignerException
	 */
	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice()
			throws GeneralSecurityException, SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// With no keyStore the method returns null rather than throwing; an empty result, by
		// contrast, throws below.
		try {
			if (keyStore == null)
				return null;

			Enumeration<String> aliasList = keyStore.aliases();
			Certificate jCert = null;
			java.security.cert.X509Certificate userCert = null;
			int index = 0;
			// input is sized by keyStore.size(), and index advances for every alias, skipped ones
			// included. Each alias therefore keeps its own slot, and filtered or failing aliases
			// leave null holes that are squeezed out afterwards.
			CertificateAndKey[] input = new CertificateAndKey[keyStore.size()];
			while (aliasList.hasMoreElements()) {
				String alias = aliasList.nextElement();
				try {
					// Entries under the CA and other-people prefixes are skipped. Every other
					// alias, including USER_SP_ ones stored by addCertificate, is treated as a
					// user certificate.
					if (!alias.startsWith("ROOT_CA_SP")
							&& !alias.startsWith("INTERMEDIATE_CA_SP")
							&& !alias.startsWith("OTHER_PEOPLE_SP")) {

						jCert = keyStore.getCertificate(alias);

						if (jCert != null) {
							X509CertificateImpl[] x509Cert = new X509CertificateImpl[1];
							// The certificate is re-parsed from its encoded bytes into the
							// X509CertificateImpl type that CertificateAndKey takes, wrapped as a
							// one-element array and tagged with J128 as the provider name.
							userCert = new X509CertificateImpl(
									jCert
											.getEncoded());
							x509Cert[0] = (X509CertificateImpl) userCert;

							input[index] = new CertificateAndKey(x509Cert, null,
									alias, null, "J128");
						}
					}
				} catch (Exception e) {
					// A failure on one alias only drops that alias, logged at debug level, so one
					// unreadable entry does not abort the listing.
					logger.debug("It wasn't possible to recover key from alias \"{}\"\nPlease, verify inputed password.",
							alias);
				}
				index++;
			}
			// Example: aliases ROOT_CA_SP_1, USER_SP_a and CAdES_Temporario_0 give input [null, A,
			// B]; counter is 2, so a new two-element array [A, B] is built. When nothing was
			// skipped, input itself is returned without copying.
			int counter = 0;
			for (int i = 0; i < input.length; i++) {
				if (input[i] != null)
					counter++;
			}
			CertificateAndKey[] aliasResult = null;
			if (counter == input.length) {
				aliasResult = input;
			} else {
				aliasResult = new CertificateAndKey[counter];
				counter = 0;
				for (int i = 0; i < input.length; i++) {
					if (input[i] != null) {
						aliasResult[counter] = input[i];
						counter++;
					}
				}
			}

			// When all aliases were skipped or failed, this SignerException(5, 0, 0) passes
			// through the catch below unchanged. Any other exception is wrapped as
			// SignerException(5, 1, 2) and logged at both error and debug level.
			if (aliasResult.length == 0)
				throw new SignerException(5, 0, 0,
						"There is no one user certificate into repository or It wasn't possible to recover using this password");

			return aliasResult;

		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			SignerException signerException = new SignerException(5, 1, 2,
					"Error recovering user's certificates from repository",
					e);
			logger.error(signerException.getMessage(), signerException);
			logger.debug(signerException.getMessage(), signerException);
			throw signerException;
		}
	}

	@Override
	protected final CryptoDevice getCryptoDevice()
			throws CryptoDeviceException, GeneralSecurityException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// No crypto device stands behind this repository; the method always returns null.
		return null;
	}

	@Override
	public final void addCertificate(String alias, X509Certificate newCertificate)
			throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		try {
			// The alias is stored with the USER_SP_ prefix, so callers pass the bare alias: the
			// same form that getFreeAliasForUse returns and containsAlias checks. An existing
			// trusted certificate entry with that name is overwritten.
			keyStore.setCertificateEntry(new StringBuilder("USER_SP_")
					.append(alias).toString(), newCertificate);
		} catch (KeyStoreException e) {
			throw new SignerException(e);
		}

	}

	@Override
	public final String getFreeAliasForUse() throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// Probes CAdES_Temporario_0, _1, _2 and so on until containsAlias finds no USER_SP_ entry
		// for the candidate. Example: with USER_SP_cades_temporario_0 stored, the first probe
		// matches ignoring case, and CAdES_Temporario_1 is returned.
		String alias = "CAdES_Temporario_0";
		boolean aliasFree = false;
		int cont = 0;
		while (!aliasFree) {
			try {
				if (KeyStoreRepositorySigner.this.containsAlias(alias)) {
					aliasFree = false;
					alias = new StringBuilder("CAdES_Temporario_").append(++cont)
							.toString();
				} else
					aliasFree = true;
			} catch (KeyStoreException e) {
				throw new SignerException(e);
			}
		}
		return alias;

	}

	/**
	 * Checks whether a user entry with the given alias already exists in the
	 * keyStore (case-insensitive).
	 */
	private boolean containsAlias(String alias) throws KeyStoreException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// Linear scan over all aliases comparing against the prefixed name with case ignored, so
		// USER_SP_Foo and user_sp_foo count as the same alias. A KeyStoreException from aliases()
		// propagates to the caller.
		boolean found = false;
		Enumeration<String> aliasList = this.keyStore.aliases();
		while (aliasList.hasMoreElements()) {
			if (aliasList.nextElement()
					.equalsIgnoreCase(new StringBuilder("USER_SP_").append(alias).toString())) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public final CertificateList getCertificatesFromOtherPeople()
			throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		X509CertificateImpl[] certificateArray = null;

		try {
			// Certificates are read from the manager's other-people domain on each call, not from
			// the keyStore. A manager failure is logged and rethrown as SignerException(5, 1, 2).
			certificateArray = certificateManager.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
		} catch (CertificateManagerException e) {
			SignerException signerException = new SignerException(5, 1, 2,
					"Error recovering user's certificates from repository",
					e);
			logger.error(signerException.getMessage(), signerException);
			logger.debug(signerException.getMessage(), signerException);
			throw signerException;
		}

		List<X509CertificateImpl> listCertificate = new ArrayList<X509CertificateImpl>();

		for (int i = 0; i < certificateArray.length; i++) {
			listCertificate.add(certificateArray[i]);
		}

		return new CertificateList(this, listCertificate);
	}

	@Override
	public final CertificateList getCertificatesFromOtherPeople(int firstResult,
			int maxResult) throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		X509CertificateImpl[] certificateArray = null;

		try {
			certificateArray = certificateManager.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
		} catch (CertificateManagerException e) {
			SignerException signerException = new SignerException(5, 1, 2,
					"Error recovering user's certificates from repository",
					e);
			logger.error(signerException.getMessage(), signerException);
			logger.debug(signerException.getMessage(), signerException);
			throw signerException;
		}

		List<X509CertificateImpl> listCertificate = new ArrayList<X509CertificateImpl>();

		// lastResult first holds how many certificates remain from firstResult on, then becomes
		// the exclusive end index. Example with 10 certificates: firstResult 4 and maxResult 3
		// leave 6 remaining, so the end is 7 and indices 4 to 6 are returned. maxResult 8 exceeds
		// 6, so the end is 10. firstResult 10 gives an empty list, and firstResult 11 throws.
		int lastResult = certificateArray.length - firstResult;
		if (lastResult < 0) {
			throw new SignerException("The parameters returns no results.");
		} else {
			if (maxResult > lastResult)
				lastResult = certificateArray.length;
			else
				lastResult = firstResult + maxResult;
		}

		for (int i = firstResult; i < lastResult; i++) {
			listCertificate.add(certificateArray[i]);
		}

		return new CertificateList(this, listCertificate);
	}

	@Override
	public final CertificateList getCertificatesFromOtherPeople(String filter)
			throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		X509CertificateImpl[] certificateArray = null;

		try {
			certificateArray = certificateManager.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
		} catch (CertificateManagerException e) {
			SignerException signerException = new SignerException(5, 1, 2,
					"Error recovering user's certificates from repository",
					e);
			logger.error(signerException.getMessage(), signerException);
			logger.debug(signerException.getMessage(), signerException);
			throw signerException;
		}

		List<X509CertificateImpl> listCertificate = new ArrayList<X509CertificateImpl>();

		for (int i = 0; i < certificateArray.length; i++) {

			// Case-insensitive substring match on either form of the subject name. A certificate
			// is added at most once, even when both forms match.
			if (certificateArray[i].getSubject().getName().toLowerCase()
					.contains(filter.toLowerCase())
					|| certificateArray[i].getSubjectDN().getName()
							.toLowerCase().contains(filter.toLowerCase())) {
				listCertificate.add(certificateArray[i]);
			}
		}
		return new CertificateList(this, listCertificate);
	}

	@Override
	public final br.com.selranix.certisigner.bean.Certificate findCertificate(BigInteger serialNumber,
			String issuerDN) throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		X509Certificate x509Cert = null;

		// Only other people's certificates are searched, not the keyStore. The serial number must
		// be equal and the issuer DN string must match exactly, case included. The first match is
		// returned, or null when none matches.
		CertificateList otherPeopleList = getCertificatesFromOtherPeople();
		for (int i = 0; i < otherPeopleList.size(); i++) {
			x509Cert = otherPeopleList.getCertificate(i).getCertificate();
			if (x509Cert.getSerialNumber().equals(serialNumber)
					&& x509Cert.getIssuerDN().getName().equals(issuerDN)) {
				logger.trace("Certificate found.");
				return otherPeopleList.getCertificate(i);
			}
		}
		logger.trace("The search parameters returned no values");
		return null;
	}

	@Override
	public final X509CertificateImpl[] getCertificateChain(X509Certificate certificate)
			throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// certChain receives only the issuers found, never the certificate passed in. Each pass
		// re-encodes the current certificate and asks findIssuer for its issuer until findIssuer
		// returns null.
		ArrayList<X509CertificateImpl> certChain = new ArrayList<X509CertificateImpl>();
		X509Certificate ca = certificate;
		while (ca != null) {
			try {
				ca = findIssuer(certChain, new X509CertificateImpl(ca.getEncoded()));
			} catch (CertificateEncodingException e) {
				logger.error(e.getMessage());
				throw new SignerException(e);
			} catch (X509Exception e) {
				logger.error(e.getMessage());
				throw new SignerException(e);
			}
		}

		// The copy keeps list order, so element 0 is the direct issuer of the given certificate
		// and the last element is the top of the chain found. Example: for a user certificate
		// under an intermediate under a self-signed root, with both CAs in the keyStore, the array
		// is [intermediate, root].
		X509CertificateImpl[] certChainArray = new X509CertificateImpl[certChain.size()];
		for (int i = certChainArray.length - 1; i >= 0; i--) {
			certChainArray[i] = certChain.get(i);
		}

		return certChainArray;
	}

	/**
	 * Searches the keyStore for the issuer of the given certificate, appending
	 * it to the chain. Returns the issuer found, or null when the chain ends.
	 */
	private X509CertificateImpl findIssuer(ArrayList<X509CertificateImpl> chain,
			X509CertificateImpl cert) throws SignerException {

		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// Entries are tried in alias enumeration order, and the loop stops at the first one that
		// cert reports as its issuer. When several entries match, that order decides which one
		// wins. If no entry matches, or the keyStore has no aliases, null is returned and the
		// chain ends there.
		X509CertificateImpl nextCert = null;
		boolean resultFound = false;
		try {
			for (Enumeration<String> e = this.keyStore.aliases(); !resultFound
					&& e.hasMoreElements();) {
				String alias = e.nextElement();
				try {
					Certificate x509Cert = keyStore
							.getCertificate(alias);
					X509CertificateImpl caInChain = new X509CertificateImpl(
							x509Cert.getEncoded());
					// A self-signed certificate has no issuer to add: the walk stops, because nextCert
					// stays null.
					if (cert.isSelfSign()) {
						resultFound = true;
						continue;
					}
					if (cert.isIssuedBy(caInChain)) {
						resultFound = true;
						nextCert = caInChain;
						chain.add(caInChain);
					}
				} catch (KeyStoreException ex) {
					logger.error(ex.getMessage());
					throw new SignerException(ex);
				} catch (CertificateEncodingException ex) {
					logger.error(ex.getMessage());
					throw new SignerException(ex);
				} catch (X509Exception ex) {
					logger.error(ex.getMessage());
					throw new SignerException(ex);
				}

			}

		} catch (KeyStoreException ex) {
			// A failure listing the aliases is only logged, so the method returns null and the
			// chain ends. Per-entry failures above are rethrown as SignerException instead.
			logger.error(ex.getMessage());
		}

		return nextCert;
	}

}
