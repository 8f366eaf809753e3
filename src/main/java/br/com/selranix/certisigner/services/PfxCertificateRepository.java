/*
 * Turns one of several inputs into an open PKCS#12 crypto device: a certificate plus private key,
 * raw PFX bytes, a PFX stream, or the path of an existing PFX file. Byte, stream and certificate
 * inputs are first written to disk, either to the given path or to a temporary file. The reason is
 * that getCryptoDevice opens the device from the base class's path and password fields. Each
 * constructor therefore sets those fields before calling it, and stores the result in contUsuario,
 * which getCertificatesFromCryptoDevice later casts to PKCS12CryptoDevice. Load failures surface
 * as SignerException with code 6.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.PfxFileCertificateSignerInterface;
import br.com.selranix.certisigner.util.PrivateKeyUtils;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.PKCS12CryptoDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PfxCertificateRepository extends AbstractFileCertificateSigner implements PfxFileCertificateSignerInterface {
	private static Logger logger = LoggerFactory.getLogger(PfxCertificateRepository.class);

	/**
	 * A null path yields a new temp file with the "pfxTemporary_" prefix and ".tmp.pfx" suffix,
	 * marked for deletion when the JVM exits. Any other path is only wrapped in a File here; the
	 * FileOutputStream opened later creates or truncates it.
	 */
	private static File getOrCreateFile(final String pfxPath) throws IOException {

		File pfxFile;
		if (pfxPath == null) {
			pfxFile = File.createTempFile("pfxTemporary_", ".tmp.pfx");
			pfxFile.deleteOnExit();
		} else {
			pfxFile = new File(pfxPath);
		}

		return pfxFile;
	}

	/**
	 * Parses the certificate, decodes the private key and builds an in-memory PKCS12 keystore
	 * holding one key entry. It stores that keystore to the file, then points the base class at
	 * the file and opens the device from it.
	 */
	private void writePkcs12Keystore(final byte[] cert, final byte[] key, final String keystorePassword,
			final String pkcs12Path) throws SignerException {

		KeyStore pkcs12;
		try {

			File pfxFile = getOrCreateFile(pkcs12Path);
			OutputStream outputStream = new FileOutputStream(pfxFile);

			PrivateKey privateKey = null;

			try {
				final X509Certificate rawCertificate = CertificateParser.getX509Certificate(cert);

				pkcs12 = KeyStore.getInstance("PKCS12");
				// Loading with a null stream initialises an empty keystore; without it,
				// setKeyEntry throws KeyStoreException because the keystore is not loaded.
				pkcs12.load(null, null);
				privateKey = PrivateKeyUtils.getPrivateKey(key);
				// The entry alias is the certificate subject's common name, so the keystore holds
				// exactly one entry under that name.
				String alias = CertificateParser.parseCertificate(rawCertificate).getSubjectCommonName();
				// Both the key entry and the file are protected by the password field as it stands
				// at this point, before keystorePassword is assigned to it below.
				pkcs12.setKeyEntry(alias, privateKey, this.password.toCharArray(), new Certificate[] { rawCertificate});
				pkcs12.store(outputStream, this.password.toCharArray());

			} catch (Exception e) {
				// Any failure parsing the certificate, decoding the key or storing the keystore
				// becomes SignerException 1,1,1, with the cause kept.
				throw new SignerException(1, 1, 1, "Error writing PKCS12 OutputStream", e);
			} finally {
				// The output is flushed and closed before the file is reopened for reading below;
				// a close failure is only logged and does not stop loading.
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					logger.error("Error closing PKCS12 outputStream (writePKCS12OutputStream(byte[], byte [], String, OutputStream)): "
							+ e.getMessage());
				}
			}
			// getCryptoDevice reads path and password, so both must be set before the call below.
			super.password = keystorePassword;
			super.path = pfxFile.getAbsolutePath();
			super.stream = new FileInputStream(pfxFile);

			super.contUsuario = getCryptoDevice();
		} catch (final CryptoDeviceException cde) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", cde);
		} catch (GeneralSecurityException | IOException e) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", e);
		}
	}

	public PfxCertificateRepository(final byte[] cert, final byte[] key, final String keystorePassword,
			final String pkcs12Path) throws SignerException {
		// The base class gets an empty byte array because the repository content is built from
		// cert and key instead.
		super(new byte[0], keystorePassword);
		if (logger.isTraceEnabled()) {
			try {
				// An anonymous class reveals the enclosing constructor for the trace log;
				// reflection errors are swallowed so logging can never abort construction.
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		writePkcs12Keystore(cert, key, keystorePassword, pkcs12Path);
	}

	public PfxCertificateRepository(final byte[] cert, final byte[] key, final String keystorePassword)
			throws SignerException {
		super(new byte[0], keystorePassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		// Passing a null path makes getOrCreateFile use a temporary file.
		writePkcs12Keystore(cert, key, keystorePassword, null);
	}

	/**
	 * Copies the PFX bytes to disk unparsed. A corrupt PFX or wrong password is only detected when
	 * getCryptoDevice opens the file, and is mapped to code 6.
	 */
	private void writePfxFile(final byte[] pfx, final String pfxPath) throws SignerException {
		FileOutputStream pfxOutput;

		try {
			File pfxFile = getOrCreateFile(pfxPath);

			pfxOutput = new FileOutputStream(pfxFile);
			pfxOutput.write(pfx);
			pfxOutput.flush();
			// The stream is closed before the device reads the file, so the file is complete on
			// disk.
			pfxOutput.close();
			super.path = pfxFile.getAbsolutePath();
			super.contUsuario = getCryptoDevice();
		} catch (final CryptoDeviceException cde) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", cde);
		} catch (GeneralSecurityException | IOException e) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", e);
		}
	}

	public PfxCertificateRepository(final byte[] pfxbin, final String pfxPassword, final String pfxPath)
			throws SignerException {
		// Unlike the certificate-and-key constructors, the base class receives the real PFX bytes
		// here.
		super(pfxbin, pfxPassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		writePfxFile(pfxbin, pfxPath);
	}

	public PfxCertificateRepository(final byte[] pfxbin, final String pfxPassword) throws SignerException {
		super(pfxbin, pfxPassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		writePfxFile(pfxbin, null);
	}

	public PfxCertificateRepository(final InputStream pfxstream, final String pfxPassword, final String pfxPath)
			throws SignerException {
		super(pfxstream, pfxPassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		try {
			// The stream is read to its end, whatever available() says.
			byte[] pfxbin = pfxstream.readAllBytes();
			// Reading the whole stream first lets the bytes path and the stream path share
			// writePfxFile.
			writePfxFile(pfxbin, pfxPath);
		} catch (IOException e) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", e);
		}
	}

	public PfxCertificateRepository(final InputStream pfxstream, final String pfxPassword) throws SignerException {
		super(pfxstream, pfxPassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		try {
			// readAllBytes does not close the stream, so closing it remains the caller's job.
			byte[] pfxbin = pfxstream.readAllBytes();
			writePfxFile(pfxbin, null);
		} catch (IOException e) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", e);
		}
	}

	/**
	 * No file is written; the device is opened directly on the given path with the given password.
	 */
	public PfxCertificateRepository(final String pfxPath, final String pfxPassword) throws SignerException {
		super(pfxPath, pfxPassword);
		if (logger.isTraceEnabled()) {
			try {
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
		try {
			contUsuario = getCryptoDevice();
		} catch (final CryptoDeviceException cde) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", cde);
		} catch (GeneralSecurityException | IOException e) {
			throw new SignerException(6, 1, 1,
					"O reposit\u00f3rio n\u00e3o foi carregado corretamente!", e);
		}
	}

	@Override
	public final String getRepoName() {
		return "Pfx";
	}

	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice() throws GeneralSecurityException,
			SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// The cast holds because getCryptoDevice always builds the device through
		// PKCS12CryptoDevice.getInstance.
		return ((PKCS12CryptoDevice) contUsuario).getUserCertificates();
	}

	@Override
	protected final CryptoDevice getCryptoDevice() throws CryptoDeviceException, GeneralSecurityException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// A fresh char array is made from the password on every call.
		return PKCS12CryptoDevice.getInstance(super.path, super.password.toCharArray());
	}
}
