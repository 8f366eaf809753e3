package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;

/**
 * Interface para definições gerais repositórios de certificados baseados em um hardware.
 */
public interface HardwareRepositoryInterface extends RepositoryInterface {

	/**
	 * Retorna <code>true</code> se o PIN informado é válido ou <code>false</code> em caso contrário.
	 * @param arrayPIN PIN.
	 * @return <code>true</code> se o PIN informado é válido ou <code>false</code> em caso contrário.
	 * @throws SignerException
	 */
	public boolean verifyPIN(char[] arrayPIN) throws SignerException;

	/**
	 * Retorna uma CertificateList contendo certificados dentro do repositório do token.
	 * @return CertificateList
	 */
	@Override
	public CertificateList getCertificatesWithPrivateKey(boolean onlyValid) throws SignerException;
}
