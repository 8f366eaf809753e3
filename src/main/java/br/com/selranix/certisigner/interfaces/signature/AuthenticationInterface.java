package br.com.selranix.certisigner.interfaces.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.exceptions.SignerException;

import java.security.cert.X509Certificate;

/**
 * Define operações de autenticação por certificado.
 *
 */
public interface AuthenticationInterface {

	/**
	 * Cria o pacote de autenticação do usuário.
	 * @return Pacote de autenticação.
	 */
	public String createAuthenticationPackage();

	/**
	 * Valida o pacote de autenticação assinado pelo usuário, de acordo com desafio passado por parâmetro.
	 * @param authenticationPackage Pacote de autenticação assinado.
	 * @param challenge Desafio original.
	 * @return Resultado da validação.
	 * @throws SignerException
	 */
	public String validatePackage(String authenticationPackage, String challenge) throws SignerException;

	/**
	 * Valida uma mensagem assinada de acordo com o certificado do usário que a assinou.
	 * @param certificate Certificado do usário.
	 * @param challenge Desafio original.
	 * @param signature Desafio assinado.
	 * @param algorithm Algoritmo utilizado na assinatura.
	 * @return Boolean indicando se a validação foi bem sucedida.
	 * @throws SignerException
	 */
	public boolean validateSignedHash(X509Certificate certificate, final String challenge, byte[] signature,
			final String algorithm) throws SignerException;
	
    /**
	 * Valida um desafio assinado pelo usuário, de acordo com o pacote de autenticação.
	 * @param signedChallenge Desafio assinado.
	 * @param authenticationPackage Pacote de autenticação.
	 * @param challenge Desafio original.
	 * @return Resultado da validação.
	 * @throws SignerException
	 */
	String validateChallenge(String signedChallenge, String authenticationPackage,
			String challenge) throws SignerException;
	
	/**
	 * Valida o pacote de autenticação assinado pelo usuário, de acordo com desafio passado por parâmetro e
	 * devolve uma String de acordo com o Information passado por parâmetro.
	 * @param authenticationPackage Pacote de autenticação assinado.
	 * @param challenge Desafio original.
	 * @param info Informação a ser retornada pelo parse do certificado do usuário.
	 * @return Informação solicitada do certificado do usuário.
	 * @throws SignerException
	 */
	public String validatePackageAndGetInfo(String authenticationPackage, String challenge, Information info) throws SignerException;
	
	/**
	 * Valida o pacote de autenticação assinado pelo usuário, de acordo com desafio passado por parâmetro e
	 * devolve as informações do certificado do usuário.
	 * @param authenticationPackage Pacote de autenticação assinado.
	 * @param challenge Desafio original.
	 * @return Informações do certificado do usuário.
	 * @throws SignerException
	 */
	public CertificateInformation validatePackageAndGetCertificateInformation(String authenticationPackage, String challenge) throws SignerException;

}
