package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.CapiSignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.j128.J128;
import br.com.esec.j128.mscapi.J128MSCAPI;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;
import br.com.esec.sdk.device.MSCAPICryptoDevice;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.MSCAPICertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed by the Windows CryptoAPI store. User certificates come from the crypto device;
 * "other people" certificates come from the certificate manager.
 */
final class CapiRepositoryService extends RepositoryService implements CapiSignerInterface {

	private static Logger logger = LoggerFactory.getLogger(CapiRepositoryService.class);

	private MSCAPICertificateManager certificateManager;

	public CapiRepositoryService() throws SignerException {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger,
						new Object() {
						}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {}
		}

		// Register the J128 and J128MSCAPI security providers if missing.
		try {
			// Both providers are registered once per JVM; any failure here stops construction.
			if (Security.getProvider("J128") == null) {
				Security.addProvider(new J128());
			}
			if (Security.getProvider("J128MSCAPI") == null) {
				Security.addProvider(new J128MSCAPI());
			}
		} catch (Exception e) {
			logger.error("Exception: {}", e.getMessage());
			throw new SignerException(2, 1, 1, "Error adding providers to start CapiSignerService", e);
		}
	}

	/**
	 * Return a Name String of the Repo that the implementation is using.
	 * 
	 * @return repoString the Name of the Repo that the implementation is using.
	 * 
	 */
	@Override
	public final String getRepoName() {
		return "Capi";
	}

	/**
	 * Return a list of certificates avaliable in CAPI SmartCard Repo.
	 * 
	 * @return CertificateAndKey[] List of certificates avaliable in Repo.
	 * @throws GeneralSecurityException
	 * @throws SignerException
	 * 
	 */
	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice()
			throws GeneralSecurityException, SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The device is looked up once and cached in contUsuario for later calls.
		if (contUsuario == null) {
			try {
				contUsuario = getCryptoDevice();
			} catch (CryptoDeviceException e) {
				throw new SignerException(25, 1, 1, "Error recovering user certificates.", e);
			} catch (GeneralSecurityException e) {
				throw new SignerException(25, 1, 2, "Error recovering user certificates.", e);
			} catch (FileNotFoundException e) {
				throw new SignerException(25, 1, 3, "Error recovering user certificates.", e);
			} catch (IOException e) {
				throw new SignerException(25, 1, 4, "Error recovering user certificates.", e);
			}
		}
		// The cast assumes contUsuario was set by getCryptoDevice of this class.
		return ((MSCAPICryptoDevice) contUsuario).getUserCertificates();
	}

	/**
	 * Gets CapiCryptoDevice instance which manages repo connection and allows
	 * certificates operations like loads, signatures, verifications, access keys
	 * and other operations.
	 * 
	 * @return MSCAPICryptoDevice.
	 * @throws CryptoDeviceException
	 * @throws GeneralSecurityException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SignerException
	 * 
	 */
	@Override
	protected final CryptoDevice getCryptoDevice() throws CryptoDeviceException,
			GeneralSecurityException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		return MSCAPICryptoDevice.getInstance();
	}

	/**
	 * Gets all certificates stored in CapiManager Interface. These certificates
	 * aren't the user's Certificates, that are into SmartCard. It represents a
	 * repository to verify the principal certificate of a SmartCard.
	 * 
	 * @return CertificatesList containing all certificates store in the Capi
	 *         CertificateManagerInterface.
	 * @throws SignerException
	 * 
	 */
	@Override
	public final CertificateList getCertificatesFromOtherPeople() throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		try {
			// The manager is created and loaded with an empty password only on first use, then
			// reused by every overload.
			if (certificateManager == null) {
				certificateManager = new MSCAPICertificateManager();
				certificateManager.load("".toCharArray());
			}
			X509CertificateImpl[] otherPeopleCerts = certificateManager
					.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
			List<X509CertificateImpl> list = new ArrayList<X509CertificateImpl>();
			for (int i = 0; i < otherPeopleCerts.length; i++) {
				list.add(otherPeopleCerts[i]);
			}
			return new CertificateList(this, list);
		} catch (Exception e) {
			logger.error("Error loading MSCAPICertificateManager: " + e.getMessage());
			throw new SignerException(e);
		}
	}

	/**
	 * Gets all certificates from others people in Capi Repo. These certificates
	 * aren't the user's Certificates, that are into SmartCard. It represents a
	 * repository to verify the principal certificate of a SmartCard. The
	 * quantity of Certificates that will be returned is defined in the startPos
	 * and numberOfResults parameters.
	 * 
	 * @param startPos
	 *            Initial position in certificates list.
	 * @param numberOfResults
	 *            Size of dimension of certificates list.
	 * @return CertificatesList containing part of certificates store in the
	 *         Capi CertificateManagerInterface.
	 * @throws SignerException
	 * 
	 */
	@Override
	public final CertificateList getCertificatesFromOtherPeople(int startPos,
			int numberOfResults) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		if (certificateManager == null) {
			try {
				certificateManager = new MSCAPICertificateManager();
				certificateManager.load("".toCharArray());
			} catch (Exception e) {
				logger.error("Error loading MSCAPICertificateManager: " + e.getMessage());
				throw new SignerException(e);
			}
		}
		X509CertificateImpl[] otherPeopleCerts;
		try {
			otherPeopleCerts = certificateManager.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
		} catch (CertificateManagerException e) {
			logger.error("Error loading MSCAPICertificateManager: " + e.getMessage());
			throw new SignerException(e);
		}
		List<X509CertificateImpl> list = new ArrayList<X509CertificateImpl>();
		// Example: 10 certificates with startPos 4 gives totalCerts 6. numberOfResults 3 returns
		// indices 4–6; numberOfResults 8 returns 4–9. A negative startPos is not rejected and
		// would index out of range.
		int totalCerts = otherPeopleCerts.length - startPos;
		// startPos equal to the array length passes this check and returns an empty list.
		if (totalCerts < 0) {
			throw new SignerException("The parameters returns no results.");
		}
		int limit;
		if (numberOfResults > totalCerts) {
			limit = otherPeopleCerts.length;
		} else {
			limit = startPos + numberOfResults;
		}
		for (int i = startPos; i < limit; i++) {
			list.add(otherPeopleCerts[i]);
		}
		return new CertificateList(this, list);
	}

	/**
	 * Gets all certificates from others people in Capi Repo. These certificates
	 * aren't the user's Certificates, that are into SmartCard. It represents a
	 * repository to verify the principal certificate of a SmartCard. The
	 * certificates returned have the principal informations that correspond the
	 * string defined in filterString.
	 * 
	 * @param filterString
	 *            String with the name or other informations of the certificate
	 *            to find.
	 * @return CertificatesList containing all certificates store in the Capi
	 *         CertificateManagerInterface.
	 * @throws SignerException
	 * 
	 */
	@Override
	public final CertificateList getCertificatesFromOtherPeople(String filterString)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		try {
			if (certificateManager == null) {
				certificateManager = new MSCAPICertificateManager();
				certificateManager.load("".toCharArray());
			}
			X509CertificateImpl[] otherPeopleCerts = certificateManager
					.getCertificates(CertificateManager.OTHER_PEOPLE_DOMAIN);
			List<X509CertificateImpl> list = new ArrayList<X509CertificateImpl>();
			for (int i = 0; i < otherPeopleCerts.length; i++) {
				// The match is case-insensitive on either form of the subject name. A null
				// filterString throws and is rethrown as SignerException.
				if (otherPeopleCerts[i].getSubject().getName().toLowerCase()
						.contains(filterString.toLowerCase())
						|| otherPeopleCerts[i].getSubjectDN().getName().toLowerCase()
								.contains(filterString.toLowerCase())) {
					list.add(otherPeopleCerts[i]);
				}
			}
			return new CertificateList(this, list);
		} catch (Exception e) {
			logger.error("Error loading MSCAPICertificateManager: " + e.getMessage());
			throw new SignerException(e);
		}
	}

	/**
	 * Finds Certificate in Other People Repo.
	 * 
	 * @param serialNumber
	 *            Serial Number of Certificate in case.
	 * @param issuerDn
	 *            Issuer of Certificate in case.
	 * @return Certificate object found in the Capi CertificateManagerInterface.
	 * @throws SignerException
	 * 
	 */
	@Override
	public final Certificate findCertificate(BigInteger serialNumber, String issuerDn)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		CertificateList certList = getCertificatesFromOtherPeople();
		X509Certificate actualX509 = null;

		for (int i = 0; i < certList.size(); i++) {
			actualX509 = certList.getCertificate(i).getCertificate();
			// The issuer comparison is an exact string match on the DN text, so a differently
			// formatted but equivalent DN does not match.
			if (actualX509.getSerialNumber().equals(serialNumber)
					&& actualX509.getIssuerDN().getName().equals(issuerDn)) {
				logger.trace("Certificate found.");
				return certList.getCertificate(i);
			}

		}
		logger.trace("The search parameters returned no values");
		// Returns null rather than throwing when nothing matches.
		return null;
	}

}
