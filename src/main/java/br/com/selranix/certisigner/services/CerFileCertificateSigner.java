/*
 * Signer backed by a single certificate file. The constructor reads the file, parses it as an
 * X.509 certificate and adds it under a free alias to the repository that RepositoryServiceFactory
 * returns for CERTIFICATE_REPOSITORY_REPO. getCertificatesFromCryptoDevice looks that same
 * certificate up in the repository and returns it alone. No crypto device is used, and the
 * password given to the superclass is null.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.CerFileCertificateSignerInterface;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.device.CryptoDevice;
import br.com.esec.sdk.device.CryptoDeviceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CerFileCertificateSigner extends AbstractFileCertificateSigner implements CerFileCertificateSignerInterface {
				
	private static Logger logger = LoggerFactory.getLogger(CerFileCertificateSigner.class);
	
	private RepositorySignerInterface repository = null;
	private X509CertificateImpl certificate = null;
	
	public CerFileCertificateSigner(String path) throws SignerException {
		// The superclass opens its own stream on the same path, so a missing file fails there with
		// its SignerException before the reading below.
		super(path,null);
		if (logger.isTraceEnabled()) {try {Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());} catch (Exception e) {}}				
		
		try {
			FileInputStream isCert = new FileInputStream(new File(path));
			// The array is sized from what available() reports and is filled by one read call.
			byte cert[] = new byte[isCert.available()];
			isCert.read(cert);
			isCert.close();			
			certificate =  new X509CertificateImpl(cert); 
			
			repository = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
			// A free alias is requested first, so the certificate is stored under a name the
			// repository reports as unused.
			repository.addCertificate(repository.getFreeAliasForUse(),certificate);
		} catch (Exception e) {
			// Read, parse and repository errors all end up wrapped in one SignerException with
			// codes 6, 1, 1.
			throw new SignerException(6,1,1, "O repositório não foi carregado corretamente!",e);
		}
	}

	@Override
	public final String getRepoName() {
		return "Cer";
	}

	@Override
	protected final CryptoDevice getCryptoDevice() throws CryptoDeviceException,
	GeneralSecurityException, KeyStoreException,
	NoSuchAlgorithmException, CertificateException, FileNotFoundException,
	IOException, SignerException {
		if (logger.isTraceEnabled()) {Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());}	
		return null;
	}

	@Override
	public final CertificateAndKey[] getCertificatesFromCryptoDevice()
			throws GeneralSecurityException, SignerException {
		if (logger.isTraceEnabled()) {Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());}
		CertificateAndKey[] certificates = new CertificateAndKey[1];
		// This relies on the repository still holding the certificate added in the constructor,
		// and the array always has exactly one slot.
		certificates[0] = this.repository.getCertAndKey(this.certificate);
		return certificates;		
	}
}
