package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.esec.pkix.x509.X509CertificateImpl;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Signer repository that adds digests, direct KeyStore access, other-people certificate lookups
 * and chain building to the base repository operations.
 */
public interface RepositorySignerInterface extends RepositoryInterface {

	/**
	 * Cálculo de resumos criptográficos (message digest ou digest) do conteúdo de um byte array.
	 * @param content Conteúdo.
	 * @param algorithm Algoritmo utilizado para o cálculo.
	 * @return Resumo criptográfico do conteúdo especificado
	 */
	public byte[] calculateMessageDigest(byte[] content, String algorithm) throws SignerException;

	/**
	 * Cálculo de resumos criptográficos (message digest ou digest) do conteúdo de uma String.
	 * @param content Conteúdo.
	 * @param algorithm Algoritmo utilizado para o cálculo.
	 * @return Resumo criptográfico do conteúdo especificado
	 */
	public byte[] calculateMessageDigest(String content, String algorithm) throws SignerException;

	/**
	 * Cálculo de resumos criptográficos (message digest ou digest) do conteúdo de um arquivo.
	 * @param file  Conteúdo.
	 * @param algorithm Algoritmo utilizado para o cálculo.
	 * @return Resumo criptográfico do conteúdo especificado.
	 */
	public byte[] calculateMessageDigest(File file, String algorithm) throws SignerException;
	
	/**
	 * Retorna a estrutura KeyStore usada pelo assinador.
	 * @return KeyStore usada pelo assinador.
	 * @throws SignerException
	 */
	public KeyStore getKeyStore() throws SignerException;

	/**
	 * Adiciona um certificado ao KeyStore usado pelo assinador.
	 * @param alias Alias do cerificado.
	 * @param cert Certificado usada pelo assinador.
	 * @throws SignerException
	 */
	public void addCertificate(String alias, X509Certificate cert) throws SignerException;

	/**
	 * Retorna o primeiro alias livre (ou seja, sem certificado atrelado), no formato de String, 
	 * do repositório.
	 */
	public String getFreeAliasForUse() throws SignerException;
	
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
	
	/**
	 * Retorna cadeia de certificado do certificado passado
	 * @return X509CertificateImpl[]
	 */
	public X509CertificateImpl[] getCertificateChain(X509Certificate cert) throws SignerException;

}
