/*
 * Hardware repository backed by an HSM, reached through a native library path and a slot number.
 * The superclass keeps the PIN given at construction. Listing certificates with private keys first
 * logs in again through verifyPIN, which finalizes any open device, fetches one through
 * getCryptoDevice and logs in. getCryptoDevice creates the HSMCryptoDevice only when contUsuario
 * is null and otherwise returns the device already held.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.HSMSignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.HSMCryptoDevice;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMSignerService extends PinProtectedRepositoryService implements HSMSignerInterface {
	private static final Logger logger = LoggerFactory.getLogger(HSMSignerService.class);
	private String libraryPath;
	private int slot;

	HSMSignerService(int arSlot, char pin[], String arLibraryPath) throws SignerException {
		// The superclass stores the PIN and registers the J128 provider, and it may throw before
		// slot and libraryPath are set.
		super(pin);
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			try {
				Utilities.printLogConstructor(logger, (new Object() {
				}).getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
		slot = arSlot;
		libraryPath = arLibraryPath;
	}

	@Override
	public CertificateList getCertificatesWithPrivateKey(boolean onlyValid) throws SignerException {
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, (new Object() {
			}).getClass().getEnclosingMethod());
		}
		// Reopens the device and logs in with the stored PIN before the inherited listing runs.
		verifyPIN(pin);
		return super.getCertificatesWithPrivateKey(onlyValid);
	}

	@Override
	public boolean hasToken() {
		// The HSM is treated as always present, so verifyPIN never fails its token check for this
		// class.
		return true;
	}

	@Override
	public String getRepoName() {
		return "HSM";
	}

	@Override
	public CertificateAndKey[] getCertificatesFromCryptoDevice() throws GeneralSecurityException, SignerException {
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, (new Object() {
			}).getClass().getEnclosingMethod());
		}
		// Finalizes any open key store first; finalizeLib leaves contUsuario set, so a device
		// already held is used again below.
		finalizeLib();

		if (contUsuario == null) {
			try {
				contUsuario = getCryptoDevice();
			} catch (CryptoDeviceException e) {
				throw new SignerException(10, 1, 3, "General Exception while getting crypto device", e);
			} catch (IOException e) {
				throw new SignerException(10, 1, 3, "General Exception while getting crypto device", e);
			}

		}

		// The cast requires contUsuario to hold an HSMCryptoDevice; any other type raises
		// ClassCastException.
		return ((HSMCryptoDevice) contUsuario).getUserCertificates();
	}

	@Override
	protected CryptoDevice getCryptoDevice() throws CryptoDeviceException, GeneralSecurityException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			SignerException {
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, (new Object() {
			}).getClass().getEnclosingMethod());
		}
		try {
			if (contUsuario == null)
				contUsuario = HSMCryptoDevice.getInstance(slot, libraryPath);

			return contUsuario;
		} catch (Exception e) {
			// Every creation failure is logged at warn level and rethrown as SignerException 13,
			// 1, 1 with the cause attached.
			SignerException se = new SignerException(13, 1, 1, "Error starting HSMCryptoDevice.", e);
			logger.warn(se.getTxtDocument());
			throw se;
		}

	}

}
