package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;

import java.math.BigInteger;

/**
 * Repository that adds lookups of other people's certificates, by index range or by CSP provider
 * name, to the base repository operations.
 */
public interface CapiSignerInterface extends RepositoryInterface {

	/**
	 * Retorna uma CertificateList contendo certificados dentro do repositório de amigos.
	 * @return CertificateList
	 */
	public CertificateList getCertificatesFromOtherPeople() throws SignerException;
	
	/**
	 * Retorna uma CertificateList contendo certificados dentro do repositório de amigos, 
	 * de acordo com o index numérico utilizado.
	 * @return CertificateList
	 */
	public CertificateList getCertificatesFromOtherPeople(int fromIndex, int toIndex) throws SignerException;
	
	/**
	 * Retorna uma CertificateList contendo certificados dentro do repositório de amigos.
	 * @return CertificateList
	 */
	public CertificateList getCertificatesFromOtherPeople(String cspProviderName) throws SignerException;

	/**
	 * Retorna certificado selecionado pelo
	 * serialnumber e providername (CSP)
	 * @return Certificate
	 */
	public Certificate findCertificate(BigInteger serialnumber, String cspProviderName) throws SignerException;
	
}
