package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * Interface para definições gerais repositórios de certificados baseados em arquivos com extensão <code>JKS</code>.
 */
public interface JksFileCertificateSignerInterface extends FileCertificateSignerInterface {

	/**
	 * Retorna uma enumeração contendo todos os aliases contidos nesse repositório.
	 * @return Enumeration
	 * @throws SignerException
	 */
	public Enumeration<String> getAliases() throws SignerException;
	
	/**
	 * Retorna uma CertificateList contendo certificados com a chave privada associada em um arquivo JKS,
	 * da entrada do KeyStore referenciada pelo alias.
	 * @param alias Identifica a entrada (chave privada e certificado associado) que será retornada pelo KeyStore.
	 * @param password Senha de proteção à chave privada.
	 * @return CertificateList
	 * @throws SignerException
	 */
	public CertificateList getCertificateWithPrivateKey(String alias, String password) throws SignerException;
	
	/**
	 * Retorna uma CertificateList contendo certificados com a chave privada associada em um arquivo JKS.
	 * @param password Senha de proteção à chave privada.
	 * @param onlyValid Indica se devem ser retornados somente os certificados válidos.
	 * @return CertificateList
	 * @throws SignerException
	 */
	public CertificateList getCertificatesWithPrivateKey(String password, boolean onlyValid) throws SignerException;
	
	/**
	 * Retorna um Certificate com a chave privada associada em um arquivo JKS, que possua 
	 * o serialnumber passado por parâmetro.
	 * @param serialNumber Identificador da entrada
	 * @param password Senha de proteção à chave privada.
	 * @param onlyValid Indica se deve ser retornado somente certificado válido ou não.
	 * @return Certificate
	 * @throws SignerException
	 */
	public Certificate getCertificateBySerialNumberWithPrivateKey(BigInteger serialNumber, String password, 
			boolean onlyValid) throws SignerException;

}
