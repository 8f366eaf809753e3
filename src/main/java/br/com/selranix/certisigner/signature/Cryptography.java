package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for encryption and decryption, exposed through the CryptoProcess.Cryptography
 * constant; the constructor is package-private, so callers outside this package use that shared
 * instance.
 */
public class Cryptography 
{
	private static Logger logger = LoggerFactory.getLogger(Cryptography.class);

	/**
	 * Creates an instance and initializes it
	 */
	Cryptography()
	{
		// The constructor's parameter types are looked up by reflection only when trace logging is
		// on, so normal runs skip that cost.
		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			// Any exception from logging is swallowed so that tracing can never stop
    			// construction.
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}

	/**
	 * Encrypts a file with multiple Certificates.
	 * @param certs
	 *            Array of {@link Certificate}
	 * @param originalFilePath
	 *            Full path of the original file
	 * @return {@link ResultCryptoEncrypt}
	 */
	public ResultCryptoEncrypt encryptDocument(Certificate[] certs, String originalFilePath) throws SignerException
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		
		// A null output path is handed on to the three-argument overload, which leaves the choice
		// of destination to CryptoEncryptor.
		return this.encryptDocument(certs, originalFilePath, null);
	}
	
	/**
	 * Encrypts a file with multiple Certificates.
	 * @param certs
	 *            Array of {@link Certificate}
	 * @param originalFilePath
	 *            Full path of the original file
	 * @param encryptedFilePath
	 *            Full path to the file to be generated
	 * @return {@link ResultCryptoEncrypt}
	 */
	public ResultCryptoEncrypt encryptDocument(Certificate[] certs, String originalFilePath, String encryptedFilePath) throws SignerException
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		
		// The repository of the first certificate serves the whole batch; an empty array throws
		// ArrayIndexOutOfBoundsException and a null array or null first entry throws
		// NullPointerException before any encryption starts.
		CryptoEncryptor cryptoEncryptor = new CryptoEncryptor(certs[0].getRepositoryInterface());

		return cryptoEncryptor.encrypt(certs, originalFilePath, encryptedFilePath);
	}

	/**
	 * Decrypts an encrypted file
	 * @param repositoryInterface
	 *            Repository holding the key used to decrypt
	 * @param originalFilePath
	 *            Full path of the encrypted file
	 * @param containerName
	 *            Container name
	 * @return {@link ResultCryptoDecrypt}
	 */
	public ResultCryptoDecrypt decryptDocument(RepositoryInterface repositoryInterface, String originalFilePath, String containerName) throws SignerException
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());

		// A new decryptor is created on every call, so no state is kept between calls.
		EnvelopedFileDecryptor cryptoDecryptor = new EnvelopedFileDecryptor();

		return cryptoDecryptor.decryptFileWithRepository(repositoryInterface, originalFilePath, containerName);
	}

	/**
	 * Decrypts an encrypted file
	 * @param repositoryInterface
	 *            Repository holding the key used to decrypt
	 * @param originalFilePath
	 *            Full path of the encrypted file
	 * @return {@link ResultCryptoDecrypt}
	 */
	public ResultCryptoDecrypt decryptDocument(RepositoryInterface repositoryInterface, String originalFilePath) throws SignerException
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());

		EnvelopedFileDecryptor cryptoDecryptor = new EnvelopedFileDecryptor();

		// Same as the three-argument overload with a null container name.
		return cryptoDecryptor.decryptFileWithRepository(repositoryInterface, originalFilePath, null);
	}

	/**
	 * Obtains the addressees of an encrypted file
	 * @param originalFilePath
	 *            Full path of the encrypted file
	 * @return {@link ResultCryptoDecrypt}
	 */
	public ResultCryptoDecrypt listAddressees(String originalFilePath) throws SignerException
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		
		EnvelopedFileDecryptor cryptoDecryptor = new EnvelopedFileDecryptor();

		// Reads the envelope without a repository, so it can list the addressees but has no key
		// with which to decrypt.
		return cryptoDecryptor.decryptFile(originalFilePath);
	}
}
