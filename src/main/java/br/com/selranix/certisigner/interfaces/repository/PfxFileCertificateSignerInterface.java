package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;

/**
 * Interface para definições gerais repositórios de certificados baseados em arquivos com extensão <code>PFX</code>.
 */
public interface PfxFileCertificateSignerInterface extends FileCertificateSignerInterface {

	/**
	 * Retorna uma CertificateList contendo certificados com a chave privada associada no arquivo PFX.
	 */
	@Override
	public CertificateList getCertificatesWithPrivateKey(boolean onlyValid) throws SignerException;
}
