/*
 * Reaches a smart card through SCJSSCryptoDevice and lists its signing certificates. The device
 * handle contUsuario and the loggedIn flag are shared by all methods and replaced on each
 * connection, since every login or certificate read calls getCryptoDevice again.
 * getCertificatesWithPrivateKey logs in with the stored pin first, then builds its list through
 * the inherited montaArrayX509. verifyPIN runs the same connect-and-login steps as loginToken, but
 * reports a wrong PIN as false instead of throwing.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.JSSSignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.SCJSSCryptoDevice;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permite manipular Smart Cards por meio da classe SCJSSCryptoDevice
 *
 */

final class JssRepository extends PinProtectedRepositoryService implements JSSSignerInterface {
	private static Logger logger = LoggerFactory.getLogger(JssRepository.class);
	/**
	 * Becomes true only when a login call returns without throwing. loginToken resets it to false;
	 * verifyPIN never sets it back to false.
	 */
	private boolean loggedIn = false;

	/**
	 * Construtor da classe.
	 * 
	 * @param pin
	 *            PIN do smart card
	 * @throws SignerException
	 */
	JssRepository(char[] pin) throws SignerException {
		super(pin);
		// Any failure while tracing constructor parameters is swallowed, so logging can never stop
		// construction.
		if (logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {

			}
	}

	@Override
	public final String getRepoName() {
		return "Mozilla-JSS";
	}

	@Override
	public final CertificateList getCertificatesWithPrivateKey(boolean onlyValid) throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// The login has to come first because it replaces contUsuario and sets loggedIn, which the
		// two checks below read.
		try {
			// Realiza o login no token com o pin
			loginToken(pin);
		} catch (SignerException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}

		// After loginToken returns normally, contUsuario is non-null and loggedIn is true, so
		// these checks only guard against state changed elsewhere.
		if (contUsuario == null) {
			SignerException e = new SignerException(8, 0, 0, "contUsuario is null");
			logger.error(e.getMessage(), e);
			throw e;
		}

		if (!loggedIn) {
			throw new SignerException(8, 0, 0, "Token is not logged in");
		}
		// lógica para determinar os certificados de assinatura
		try {
			// A SignerException from montaArrayX509 is rethrown with its own codes; any other
			// error is wrapped with codes 8, 1, 2.
			return new CertificateList(this, montaArrayX509(onlyValid));
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			SignerException se = new SignerException(8, 1, 2, "Error recovering certificates from repository", e);
			logger.error(se.getMessage(), se);
			throw se;
		}
	}

	/**
	 * Valida o PIN digitado pelo usuario
	 * 
	 * @param pin
	 *            PIN a ser validado
	 * @return boolean true se PIN validado, caso contrario lança SignerException.
	 */
	@Override
	public final boolean verifyPIN(char[] pin) throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// The old handle is cleared so that a failed connection leaves no previous device in
		// place.
		contUsuario = null;

		try {
			// Estabelece uma conexao com o dispositivo
			contUsuario = getCryptoDevice();
			// Unlike loginToken, this also rejects a device that has no token.
			if (contUsuario == null || ((SCJSSCryptoDevice) contUsuario).getToken() == null) {
				throw new SignerException(11, 0, 0, "Error loging on the repository");
			}
			((SCJSSCryptoDevice) contUsuario).login(pin, true);
			loggedIn = true;
			return true;
		} catch (CryptoDeviceException e) {
			// A wrong PIN (CKR_PIN_INCORRECT, 160) is false, as the interface says.
			if (e.getCause() instanceof CryptokiException && ((CryptokiException) e.getCause()).getReturnValue().getValue() == 160L)
				return false;
			// Any other device error is rethrown with only its message, without the cause
			// attached.
			throw new SignerException(11, 1, 1, e.getLocalizedMessage());
		} catch (Exception e) {

			throw new SignerException(11, 1, 2, "General Exception validating PIN", e);
		}
	}

	/**
	 * Conecta ao dispositivo e realiza o login com o PIN informado, marcando o
	 * token como logado em caso de sucesso.
	 * 
	 * @param pin
	 *            PIN do smart card
	 * @throws SignerException
	 */
	private void loginToken(char[] pin) throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// The reset means a failed connection or login leaves loggedIn false. If login itself
		// fails, contUsuario still holds the new device.
		loggedIn = false;
		contUsuario = null;

		try {
			contUsuario = getCryptoDevice();
			if (contUsuario == null) {
				throw new SignerException(11, 0, 0, "Error loging on the repository");
			}
			((SCJSSCryptoDevice) contUsuario).login(pin, true);
			loggedIn = true;
		} catch (CryptoDeviceException e) {
			throw new SignerException(11, 1, 1, e.getLocalizedMessage());
		} catch (Exception e) {
			throw new SignerException(11, 1, 2, "General Exception validating PIN", e);
		}
	}

	@Override
	public final boolean hasToken() {
		// Returns true whether or not a card is actually present.
		return true;
	}

	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice()
		throws GeneralSecurityException, SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// Inicializacao das variaveis
		CertificateAndKey[] cAK = null;

		// File, device and I/O errors are swallowed, so the caller gets null. Other
		// GeneralSecurityException and SignerException failures still propagate.
		try {
			contUsuario = getCryptoDevice();
			cAK = ((SCJSSCryptoDevice) contUsuario).getUserCertificates();
		} catch (FileNotFoundException fnfe) {
		} catch (CryptoDeviceException cde) {
		} catch (IOException ioe) {
		}
		return cAK;
	}

	@Override
	protected final CryptoDevice getCryptoDevice()
		throws CryptoDeviceException, GeneralSecurityException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		try {
			// A device instance is requested on every call. Any failure is logged at warn level
			// and wrapped with codes 13, 1, 1.
			return SCJSSCryptoDevice.getInstance();
		} catch (Exception e) {
			SignerException se = new SignerException(13, 1, 1, "Error starting SmartCardCryptoDevice.", e);
			logger.warn(se.getTxtDocument());
			throw se;
		}

	}
}
