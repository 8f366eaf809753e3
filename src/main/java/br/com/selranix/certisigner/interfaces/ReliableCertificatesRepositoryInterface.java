/*
 * Declares a registry of CertificateManagerRepo entries keyed by integer id, plus one
 * CertificateManager slot for each role: default, authentication, cryptography, signature,
 * time-stamp authority and SSL context. Each role has a getter and a setter that chooses the
 * manager by an int id rather than taking a manager object.
 */
package br.com.selranix.certisigner.interfaces;

import br.com.selranix.certisigner.bean.CertificateManagerRepo;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.esec.sdk.manager.CertificateManager;

import java.util.Map;

public interface ReliableCertificatesRepositoryInterface {

	/**
	 * Returns the entries as a map from their integer id to the CertificateManagerRepo.
	 */
	public Map<Integer, CertificateManagerRepo> getReliableProperties();

	public CertificateManagerRepo getReliablePropertiesById(int reliableId);

	public CertificateManager getDefaultCertificateManager();

	public CertificateManager getAuthenticationCertificateManager();

	public CertificateManager getCryptographyCertificateManager();

	public CertificateManager getSignatureCertificateManager();

	public CertificateManager getTimeStampAuthorityCertificateManager();

	public CertificateManager getSslContextCertificateManager();

	/**
	 * Each setter declares SignerException, so choosing a manager by id can fail and callers must
	 * handle it.
	 */
	public void setDefaultCertificateManager(int id) throws SignerException;

	public void setAuthenticationCertificateManager(int id) throws SignerException;

	public void setCryptographyCertificateManager(int id) throws SignerException;

	public void setSignatureCertificateManager(int id) throws SignerException;

	public void setTimeStampAuthorityCertificateManager(int id) throws SignerException;

	public void setSslContextCertificateManager(int id) throws SignerException;
	

}
