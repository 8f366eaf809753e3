/*
 * Gives access to a smart-card token through PKCS#11. hasToken checks for a reader holding a card
 * with an ATR, and getCryptoDevice probes slot indexes 0 to 30 and returns the first device that
 * opens. getCertificatesWithPrivateKey links them: it drops any earlier session, checks for a
 * token, opens the device, logs in with the PIN held by the base class, then builds the
 * certificate list. Between calls, contUsuario and loggedIn carry the session state;
 * getCertificatesFromCryptoDevice casts contUsuario and so depends on a device having been opened.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.PKCS11SignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;
import br.com.esec.pkcs.pkcs11.sc.SmartCard;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.PKCS11CryptoDevice;
import br.com.esec.sdk.device.SmartCardCryptoDevice;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Pkcs11CertificateRepository extends PinProtectedRepositoryService implements PKCS11SignerInterface {
	private static Logger logger = LoggerFactory.getLogger(Pkcs11CertificateRepository.class);
	/**
	 * Stays false until a login succeeds; it is reset at the start of every certificate request.
	 */
	private boolean loggedIn = false;

	Pkcs11CertificateRepository(final char[] pin) throws SignerException {
		super(pin);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final String getRepoName() {
		return "Pkcs11";
	}

	/**
	 * Each call starts a new session rather than reusing the previous one. SignerExceptions raised
	 * while setting up are logged once and rethrown.
	 */
	@Override
	public final CertificateList getCertificatesWithPrivateKey(final boolean onlyValid) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities
					.printLogMethod(logger, new Object() {
					}.getClass().getEnclosingMethod());
		}
		try {
			final char[] pin = super.pin;
			final Pkcs11CertificateRepository repo = this;
			if (logger.isTraceEnabled()) {
				Utilities
						.printLogMethod(logger, new Object() {
						}.getClass().getEnclosingMethod());
			}
			// Clearing the state first means a failure below leaves no stale device or login from
			// an earlier call.
			repo.loggedIn = false;
			if (repo.contUsuario != null) {
				repo.finalizeLib();
			}
			repo.contUsuario = null;

			if (repo.hasToken() == false) {
				throw new SignerException(11, 0, 0, "Token is not available");
			}
			try {
				repo.contUsuario = repo.getCryptoDevice();
				// A device without a token means the opened slot holds nothing usable for login.
				if ((repo.contUsuario == null) || (((PKCS11CryptoDevice) (Object) repo.contUsuario).getToken() == null)) {
					throw new SignerException(11, 0, 0, "Error loging on the repository");
				}

				((PKCS11CryptoDevice) (Object) repo.contUsuario).login(pin);
				repo.loggedIn = true;
			} catch (final GeneralSecurityException e) {
				throw new SignerException(11, 1, 1, "General error validating PIN", e);
			} catch (final CryptokiException e) {
				final CryptokiException cryptoki = e;
				// PKCS#11 CKR_PIN_INCORRECT
				if (e.getReturnValue().getValue() == 160L) {
					throw new SignerException(11, 1, 2, "Incorrect PIN");
				}
				// PKCS#11 CKR_PIN_LOCKED
				if (cryptoki.getReturnValue().getValue() == 164L) {
					throw new SignerException(11, 1, 2, "Blocked PIN");
				}
				// PKCS#11 CKR_PIN_EXPIRED
				if (cryptoki.getReturnValue().getValue() == 163L) {
					throw new SignerException(11, 1, 2, "Expired PIN");
				}
				// PKCS#11 CKR_PIN_INVALID
				if (cryptoki.getReturnValue().getValue() == 161L) {
					throw new SignerException(11, 1, 2, "Invalid PIN");
				}
				// PKCS#11 CKR_PIN_LEN_RANGE
				if (cryptoki.getReturnValue().getValue() == 162L) {
					throw new SignerException(11, 1, 2, "Incorrect PIN length");
				}
				// Any Cryptoki return code not listed above becomes a generic card login error,
				// with the original exception kept as the cause.
				throw new SignerException(11, 1, 2, "Login Card error", cryptoki);
			} catch (final Exception e) {
				throw new SignerException(11, 1, 3, "General Exception validating PIN", e);
			}
		} catch (SignerException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}

		// The device and login state are checked again before listing; a missing device is logged,
		// while a missing login is thrown without logging.
		if (contUsuario == null) {
			final SignerException se = new SignerException(8, 0, 0, "contUsuario is null");
			logger.error(se.getMessage(), se);
			throw se;
		}
		if (!loggedIn) {
			throw new SignerException(8, 0, 0, "Token is not logged in");
		}
		try {
			// The list pairs this repository with the array that montaArrayX509 builds for
			// onlyValid.
			return new CertificateList(this, montaArrayX509(onlyValid));
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			final SignerException se = new SignerException(8, 1, 2,
					"Error recovering certificates from repository", e);
			logger.error(se.getMessage(), se);
			throw se;
		}
	}

	@Override
	public final boolean hasToken() {
		if (logger.isTraceEnabled()) {
			Utilities
					.printLogMethod(logger, new Object() {
					}.getClass().getEnclosingMethod());
		}
		boolean retorno = false;

		try {
			if (!(SmartCard.isStarted())) {
				SmartCard.start();
			}
		} catch (final CryptokiException cke) {
			final SignerException se = new SignerException(9, 1, 1, "Error starting SmartCard", cke);
			logger.error(se.getTxtDocument());
			return false;
		}

		/* Procura por um token com SmartCard ATR disponivel */
		try {
			final String[] slotList = SmartCard.getTerminals();
			// A terminal that throws is skipped, so if terminals A and B exist and A fails while B
			// has an ATR, the result is still true.
			for (int i = 0; i < slotList.length; i++) {
				try {
					if (SmartCard.getATR(slotList[i]) != null) {
						retorno = true;
						break;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			SignerException signExc = new SignerException(9, 2, 1, "Error recovering ATR", e);
			logger.error(signExc.getTxtDocument());
			return false;
		}
		
		// Both branches simply return retorno.
		if ( retorno ) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice() throws GeneralSecurityException,
			SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return ((PKCS11CryptoDevice) (Object) contUsuario).getUserCertificates();
	}

	@Override
	protected final CryptoDevice getCryptoDevice() throws CryptoDeviceException, GeneralSecurityException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		try {
			// The ATR string is logged only at debug level; any error getting it is ignored.
			logger.debug(SmartCard.getATRString());
		} catch (Exception e) {
		}
		 
		/* Procura por um token com SmartCard ATR disponivel */
		Exception exp = null;
		// Tries indexes 0 through 30 inclusive (31 attempts) and returns the first device that
		// opens; only the last failure is kept.
		for (int i = 0; i <= 30; i++) {
			try {
				return SmartCardCryptoDevice.getInstance(i);
			} catch (Exception e) {
				exp = e;
			}
		}
		
		// Every failed attempt sets exp, so once all 31 fail this branch is taken and
		// SignerException 13,1,1 is thrown.
		if ( exp != null ) {
			final SignerException se = new SignerException(13, 1, 1,
					"Error starting SmartCardCryptoDevice.", exp);
			logger.warn(se.getTxtDocument());
			throw se;
		}

		return null;
	}
}
