package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;

import java.math.BigInteger;

/**
 * Repository that adds lookups of other people's certificates, by index range or by subject-name
 * filter, to the base repository operations.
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
	public CertificateList getCertificatesFromOtherPeople(int startIndex, int maxResults) throws SignerException;
	
	/**
	 * Retorna uma CertificateList contendo certificados dentro do repositório de amigos.
	 * @return CertificateList
	 */
	public CertificateList getCertificatesFromOtherPeople(String subjectFilter) throws SignerException;

	/**
	 * Retorna certificado selecionado pelo
	 * serialnumber e issuerDN (DN do emissor)
	 * @return Certificate
	 */
	public Certificate findCertificate(BigInteger serialnumber, String issuerDN) throws SignerException;
	
}
