package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.JksFileCertificateSignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.JavaKeyStoreCryptoDevice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsavel por buscar os certificados em um arquivo do repositorio jks.
 * 
 * 
 */
final class JksFileRepository extends AbstractFileCertificateSigner implements JksFileCertificateSignerInterface {

	/**
	 * Class logger
	 */
	private static Logger logger = LoggerFactory.getLogger(JksFileRepository.class);
	/**
	 * Remembered so getUserCertificates, reached through montaArrayX509, can open every key entry
	 * with it.
	 */
	private String keyPassword;

	/**
	 * Carrega o repositorio assim que o objeto eh criado
	 * 
	 * @param path
	 * @param password
	 * @throws SignerException
	 */
	public JksFileRepository(String path, String password) throws SignerException {
		super(path, password);
		if (logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		// Testa a carga do repositorio
		try {
			// Loading the keystore here makes a bad path or store password fail at construction,
			// with the sub-code showing which kind of failure it was.
			this.getCryptoDevice();
		} catch (CryptoDeviceException cde) {
			logger.error("CryptoDeviceException: {}", cde.getMessage());
			throw new SignerException(33, 1, 1, "O repositório não foi carregado corretamente!", cde);
		} catch (GeneralSecurityException gse) {
			logger.error("GeneralSecurityException: {}", gse.getMessage());
			throw new SignerException(33, 1, 2, "O repositório não foi carregado corretamente!", gse);
		} catch (FileNotFoundException fnfe) {
			logger.error("FileNotFoundException: {}", fnfe.getMessage());
			throw new SignerException(33, 1, 3, "O repositório não foi carregado corretamente!", fnfe);
		} catch (IOException ioe) {
			logger.error("IOException: {}", ioe.getMessage());
			throw new SignerException(33, 1, 4, "O repositório não foi carregado corretamente!", ioe);
		}
	}

	@Override
	public final String getRepoName() {
		return "Jks";
	}

	/**
	 * Devolve os aliases encontrados em arquivo local
	 * 
	 * @return Enumeration
	 */
	@Override
	public final Enumeration<String> getAliases() throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		try {
			// A store that never loaded gives null rather than an error; callers must handle both.
			if (this.keyStore == null) {
				return null;
			}
			return this.keyStore.aliases();
		} catch (Exception e) {
			logger.error("Exception: {}", e.getMessage());
			throw new SignerException(3, 1, 1, "Error recovering aliases from jks", e);
		}
	}

	/**
	 * Retorna uma {@link CertificateList} a partir do certificado e chave privada
	 * extraidas do store, definidos por alias e senha de acesso a chave privada
	 * 
	 * @param alias
	 *            alias do certificado desejado
	 * @param keyPassword
	 *            senha de acesso a chave privada
	 * @return lista com o certificado do alias, ou null se o store nao foi carregado
	 * @throws SignerException
	 */
	@Override
	public final CertificateList getCertificateWithPrivateKey(String alias, String keyPassword)
		throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// Stored even though this method only uses the parameter, so later calls without a
		// password reuse it.
		this.keyPassword = keyPassword;
		CertificateList list = null;
		try {
			if (keyStore != null) {
				CertificateAndKey selectedKey = null;
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String entryAlias = aliases.nextElement();
					// Alias matching ignores case, and only key entries count; when several
					// aliases match, the last readable one wins.
					if (entryAlias.equalsIgnoreCase(alias) && keyStore.isKeyEntry(entryAlias)) {
						try {
							PrivateKey privateK = (PrivateKey) keyStore
								.getKey(entryAlias, keyPassword.toCharArray());
							Certificate[] certs = keyStore.getCertificateChain(entryAlias);
							// An entry with no key or an empty chain is skipped silently, leaving
							// selectedKey unchanged.
							if (privateK != null && certs != null && certs.length > 0) {
								X509CertificateImpl[] certsArray = new X509CertificateImpl[certs.length];
								for (int j = 0; j < certsArray.length; j++) {
									certsArray[j] = new X509CertificateImpl(certs[j].getEncoded());
								}
								selectedKey = new CertificateAndKey(certsArray, null, entryAlias, privateK, "J128");
							}
						} catch (UnrecoverableKeyException e) {
							// it can fail if password is not correct
							logger.error("UnrecoverableKeyException: {}", e.getMessage());
							// A wrong key password is reported on its own, instead of being folded
							// into the generic repository error below.
							throw new SignerException(3, 2, 1,
								"It wasn't possible to recover key from alias \"" + entryAlias + "\". Please, verify inputed password.");
						}
					}
				}
				// Only the leaf certificate, index 0 of the chain, goes into the list. If no alias
				// matched, selectedKey is null and this throws, which surfaces as the generic
				// error 3,1,2.
				X509CertificateImpl x509 = selectedKey.getCertificateChain()[0];
				List<X509CertificateImpl> x509Certs = new LinkedList<X509CertificateImpl>();
				x509Certs.add(x509);
				list = new CertificateList(this, x509Certs);
			}
			return list;
		} catch (SignerException e) {
			logger.error("SignerException: {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			SignerException se = new SignerException(3, 1, 2, "Error recovering certificates from repository", e);
			logger.error("Exception: {}", e.getMessage());
			logger.error(se.getTxtDocument() + ": {}", se.getMessage());
			throw se;
		}
	}

	/**
	 * Retorna uma {@link CertificateList} a partir do certificado e chave privada
	 * extraida de um store de chaves.
	 * 
	 * @return A {@link CertificateList} com os certificados de assinatura
	 *         recuperados.
	 * @throws SignerException
	 *             - caso ocorra algum erro ao recuperar o certificados
	 */
	@Override
	public final CertificateList getCertificatesWithPrivateKey(String password, boolean onlyValid)
		throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// Must be set before montaArrayX509 runs, since getUserCertificates reads it to open the
		// key entries.
		this.keyPassword = password;
		try {
			if (keyStore == null) {
				SignerException se = new SignerException(4, 0, 0, "JKS Repository wasn't properly loaded");
				logger.error(se.getTxtDocument(), se);
				logger.debug(se.getTxtDocument(), se);
				throw se;
			}
			return new CertificateList(this, montaArrayX509(onlyValid));
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			SignerException se = new SignerException(4, 1, 2, "Error recovering certificates from repository", e);
			logger.error(se.getTxtDocument(), se);
			logger.debug(se.getTxtDocument(), se);
			throw se;
		}
	}

	/**
	 * Retorna o certificado com o numero de serie informado, extraido do jks
	 * 
	 * @param serialNumber
	 *            numero de serie do certificado desejado
	 * @param password
	 *            representa a senha de acesso a chave privada
	 * @param onlyValid
	 *            indica se o certificado deve estar vigente
	 * @return Certificate com o numero de serie informado
	 * @throws SignerException
	 *             - Caso ocorra algum erro ao recuperar o certificado ou ele nao seja encontrado
	 */
	@Override
	public final br.com.selranix.certisigner.bean.Certificate getCertificateBySerialNumberWithPrivateKey(
		BigInteger serialNumber, String password, boolean onlyValid) throws SignerException {
		// A linear scan over the listed certificates. Because onlyValid is passed on, a matching
		// but expired certificate is reported as not found.
		for (br.com.selranix.certisigner.bean.Certificate certificate : this.getCertificatesWithPrivateKey(
			password, onlyValid).getCertificates()) {
			if (certificate.getCertificate().getSerialNumber().equals(serialNumber)) {
				return certificate;
			}
		}
		throw new SignerException(0, 0, 0,
			"Não foi encontrado certificado com SerialNumber = " + serialNumber);
	}

	private CertificateAndKey[] getUserCertificates()
		throws GeneralSecurityException, SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// Variaveis
		try {
			if (keyStore == null) {
				return null;
			}
			// Sized for every entry, including trusted-certificate entries; slots for entries that
			// are skipped stay null and are compacted further down.
			CertificateAndKey[] cAK = new CertificateAndKey[keyStore.size()];
			Enumeration<String> aliases = keyStore.aliases();
			int counter = 0;
			int realSize = 0;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					try {
						// One password opens every key; an alias whose key it cannot open is only
						// logged at info level and skipped.
						Key k = keyStore.getKey(alias, this.keyPassword.toCharArray());
						PrivateKey privateK = null;
						Certificate[] certs = null;
						privateK = (PrivateKey) k;
						certs = keyStore.getCertificateChain(alias);
						if (privateK != null && certs != null && certs.length > 0) {
							X509CertificateImpl[] certsArray = new X509CertificateImpl[certs.length];
							for (int j = 0; j < certsArray.length; j++) {
								certsArray[j] = new X509CertificateImpl(certs[j].getEncoded());
							}
							cAK[counter] = new CertificateAndKey(certsArray, null, alias, privateK, "J128");
						}
					} catch (Exception e) {
						// it can fail if password is not correct
						logger.info("It wasn't possible to recover key from alias \"{}\"\nPlease, verify inputed password.", alias);
					}
				}
				// Counts every alias, not just successful ones, so each slot matches an alias's
				// position. With 5 aliases where 2 load, the array holds 3 nulls.
				counter++;
			}

			// Se alguma chave privada inexistente (null), eh descartada
			for (int i = 0; i < cAK.length; i++) {
				if (cAK[i] != null) {
					realSize++;
				}
			}

			// Packs the non-null entries in their original order. With 5 slots and 2 filled, the
			// result has length 2.
			if (realSize != cAK.length) {
				// Redimensionando
				int counterAK = 0;
				CertificateAndKey[] cAKNova = new CertificateAndKey[realSize];
				for (int i = 0; i < cAK.length; i++) {
					if (cAK[i] != null) {
						cAKNova[counterAK] = cAK[i];
						counterAK++;
					}
				}
				cAK = cAKNova;
			}

			// An empty result is an error, so callers never receive an empty array; they get null
			// only when the store is not loaded.
			if (cAK.length == 0) {
				throw new SignerException(
					5, 0, 0, "There is no one user certificate into repository or It wasn't possible to recover using this password");
			}
			return cAK;
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			SignerException se = new SignerException(5, 1, 2, "Error recovering user's certificates from repository", e);
			logger.error(se.getTxtDocument(), se);
			logger.debug(se.getTxtDocument(), se);
			throw se;
		}
	}

	@Override
	protected final CryptoDevice getCryptoDevice()
		throws CryptoDeviceException, GeneralSecurityException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// Reloads the JKS file on every call, replacing keyStore and contUsuario. The store
		// password is reused to build the device.
		keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(path), password.toCharArray());
		contUsuario = JavaKeyStoreCryptoDevice.getInstance(keyStore, password.toCharArray());
		return contUsuario;
	}

	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice()
		throws GeneralSecurityException, SignerException {

		return this.getUserCertificates();
	}

}
