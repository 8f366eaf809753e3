/*
 * Base for file-based signers that keeps the certificate source as an InputStream plus its
 * password, built from a file path, an existing stream or an in-memory byte array. Each
 * constructor also installs the J128 security provider when no provider by that name is registered
 * yet. Subclasses read the stream and password. getPathToFileCertificate returns null unless the
 * path constructor was used.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.FileCertificateSignerInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.j128.J128;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractFileCertificateSigner extends RepositoryService implements FileCertificateSignerInterface {
	
	private static Logger logger = LoggerFactory.getLogger(AbstractFileCertificateSigner.class);
	
	protected String path;
	protected String password;
	protected InputStream stream;
			
	public AbstractFileCertificateSigner(String path,String password) throws SignerException {
		// Trace logging of the constructor's parameter types; any exception here is swallowed so
		// logging can never abort construction.
		if (logger.isTraceEnabled()) {try {Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());} catch (Exception e) {}}
		this.path = path;
		this.password = password;
		try {
			// The stream is opened at once and this class never closes it. A missing file surfaces
			// as a SignerException before the provider is installed.
			stream = new FileInputStream(new File(path));
		}catch (FileNotFoundException e) {
			throw new SignerException(e);
		}	
		// The name lookup guards against registering the same provider again when several signers
		// are created.
		if(Security.getProvider("J128") == null){
			Security.addProvider(new J128());
		}		
	}
	
	/**
	 * Path stays null here, so getPathToFileCertificate returns null for stream-built signers.
	 */
	public AbstractFileCertificateSigner(InputStream stream,String password) throws SignerException {
		if (logger.isTraceEnabled()) {try {Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());} catch (Exception e) {}}
		this.password = password;
		this.stream = stream;
		
		if(Security.getProvider("J128") == null){
			Security.addProvider(new J128());
		}			
	}
	
	public AbstractFileCertificateSigner(byte[] certAndKey,String password) throws SignerException {
		if (logger.isTraceEnabled()) {try {Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());} catch (Exception e) {}}
		this.stream = new ByteArrayInputStream(certAndKey);
		this.password = password;
		
		if(Security.getProvider("J128") == null){
			Security.addProvider(new J128());
		}			
	}

	@Override
	public String getPathToFileCertificate() {
		return this.path;
	}

	@Override
	public InputStream getIsFileCertificate() {
		return this.stream;
	}
}
