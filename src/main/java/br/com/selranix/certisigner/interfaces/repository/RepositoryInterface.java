package br.com.selranix.certisigner.interfaces.repository;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.sdk.device.CertificateAndKey;
import br.com.esec.sdk.manager.CertificateManager;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * Interface para definições gerais repositórios de certificados.
 */
public interface RepositoryInterface {

	/**
	 * Retorna o valor do atributo PKCS7ProviderConfiguration do repositório. 
	 * Esse atributo informa qual provedor criptográfico deve ser usado para realizar operações PKCS#7.
	 * @return Valor contendo as configurações PKCS#7 relativas ao repositório.
	 * @see br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration
	 */
	public PKCS7ProviderConfiguration getPKCS7ProviderConf();

	/**
	 * Retorna a descrição textual do repositório de assinaturas configurado.
	 * @return Descrição textual do repositório.
	 */
	public String getRepoName();
	
	
	/**
	 * Retorna o nome do provedor JCA associado ao repositório configurado.
	 * @return Nome do provedor JCA.
	 */
	public String getProviderName();

	/**
	 * Retorna o ResultCertificateValidation compatível com o certificado de autenticação passado por parâmetro.
	 * @param cert Certificado a ser validado.
	 * @return Valor informando as possíveis situações de compatibilidade entre o certificado e o Assinador.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.services.ResultCertificateValidation
	 */
	public ResultCertificateValidation validateAuthentication(X509Certificate cert) throws SignerException;

	/**
	 * Retorna o ResultCertificateValidation compatível com o certificado de assinatura passado.
	 * @param cert Certificado a ser validado.
	 * @return Valor informando as possíveis situações de compatibilidade entre o certificado e o Assinador.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.services.ResultCertificateValidation
	 */
	public ResultCertificateValidation validateCertificate(X509Certificate cert) throws SignerException;

	/**
	 * Retorna o ResultCertificateValidation compatível com o certificado de assinatura passado.
	 * @param cert Certificado a ser validado.
	 * @param validateRevocation informa se a verificação da revogação deve ser realizada.
	 * @return Valor informando as possíveis situações de compatibilidade entre o certificado e o Assinador.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.services.ResultCertificateValidation
	 */
	public ResultCertificateValidation validateCertificate(X509Certificate cert, boolean validateRevocation) throws SignerException;

	/**
	 * Retorna o ResultCertificateValidation compatível com o certificado de assinatura passado.
	 * @param cert Certificado a ser validado.
	 * @param cm Argumento para definição de evidência de certificados
	 * @return Valor informando as possíveis situações de compatibilidade entre o certificado e o Assinador.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.services.ResultCertificateValidation
	 */
	public ResultCertificateValidation validateCertificate(X509Certificate cert, CertificateManager cm) throws SignerException;

	/**
	 * Retorna o ResultCertificateValidation compatível com o certificado de assinatura passado.
	 * @param cert Certificado a ser validado.
	 * @param date Data em que o certificado é válido 
	 * @param crlPaths Caminhos dos arquivos de CRL a serem utilizados na validação.
	 * @return Valor informando as possíveis situações de compatibilidade entre o certificado e o Assinador.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.services.ResultCertificateValidation
	 */
	public ResultCertificateValidation validateCertificate(X509Certificate cert, Date date, String[] crlPaths) throws SignerException;

	/**
	 * Devolve a versão da biblioteca.
	 */
	public String getVersion();

	/**
	 * Método para parse de informações de cadastro de um certificado.
	 * @param cert Certificado cujo parse deve ser realizado.
	 * @return Parse das informações do certificado.
	 * @throws SignerException
	 * @see br.com.selranix.certisigner.bean.Information
	 */
	public Map<Information, String> getCPFCNPJInfofromCertificate(final X509Certificate cert) throws SignerException;
	
	/**
	 * Devolve um parse das propriedades do certificado.
	 * @param cert Certificado cujo parse deve ser realizado.
	 * @return String com propriedades do certificado.
	 */
	public String getCertificateInformation(final X509Certificate cert);

	/**
	 * Retorna os certificados e chaves presentes no dispositivo criptográfico.
	 * @return Certificados e chaves do dispositivo.
	 */
	public CertificateAndKey[] getCertificatesFromCryptoDevice() throws GeneralSecurityException, SignerException;

	/**
	 * Retorna o certificado e a chave privada associados ao certificado informado.
	 * @param cert Certificado informado.
	 * @return Certificado e chave privada associados.
	 */
	public CertificateAndKey getCertAndKey(final X509Certificate cert) throws GeneralSecurityException, SignerException;

	/**
	 * Retorna uma CertificateList contendo certificados com a chave privada associada a um repositório de certificados.
	 * @param onlyValid Indica se devem ser retornados somente os certificados válidos.
	 * @return CertificateList
	 * @throws SignerException
	 */
	public CertificateList getCertificatesWithPrivateKey(boolean onlyValid) throws SignerException;
	
	/**
	 * Retorna um Certificate com a chave privada associada a um repositório, que possua 
	 * o serialnumber passado por parâmetro.
	 * @param serialnumber Identificador da entrada
	 * @param onlyValid Indica se deve ser retornado somente certificado válido.
	 * @return Certificate
	 * @throws SignerException
	 */
	public Certificate getCertificateBySerialNumberWithPrivateKey(BigInteger serialnumber, boolean onlyValid) throws SignerException;

}
