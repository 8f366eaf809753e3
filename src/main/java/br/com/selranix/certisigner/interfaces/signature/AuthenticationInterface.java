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
	 * @param authenticationPackage Pacote de autenticação original.
	 * @param signedPackageB64 Pacote de autenticação assinado (Base64).
	 * @return Resultado da validação.
	 * @throws SignerException
	 */
	public String validatePackage(String authenticationPackage, String signedPackageB64) throws SignerException;

	/**
	 * Valida uma mensagem assinada de acordo com o certificado do usário que a assinou.
	 * @param certificate Certificado do usário.
	 * @param algorithm Algoritmo utilizado na assinatura.
	 * @param signature Desafio assinado.
	 * @param challenge Desafio original.
	 * @return Boolean indicando se a validação foi bem sucedida.
	 * @throws SignerException
	 */
	public boolean validateSignedHash(X509Certificate certificate, final String algorithm, byte[] signature,
			final String challenge) throws SignerException;
	
    /**
	 * Valida um desafio assinado pelo usuário, de acordo com o pacote de autenticação.
	 * @param challenge Desafio original.
	 * @param signedChallengeB64 Desafio assinado (Base64).
	 * @param certificateB64 Certificado do usuário que assinou o desafio (Base64).
	 * @return Resultado da validação.
	 * @throws SignerException
	 */
	String validateChallenge(String challenge, String signedChallengeB64,
			String certificateB64) throws SignerException;
	
	/**
	 * Valida o pacote de autenticação assinado pelo usuário, de acordo com desafio passado por parâmetro e
	 * devolve uma String de acordo com o Information passado por parâmetro.
	 * @param authenticationPackage Pacote de autenticação original.
	 * @param signedPackageB64 Pacote de autenticação assinado (Base64).
	 * @param info Informação a ser retornada pelo parse do certificado do usuário.
	 * @return Informação solicitada do certificado do usuário.
	 * @throws SignerException
	 */
	public String validatePackageAndGetInfo(String authenticationPackage, String signedPackageB64, Information info) throws SignerException;
	
	/**
	 * Valida o pacote de autenticação assinado pelo usuário, de acordo com desafio passado por parâmetro e
	 * devolve as informações do certificado do usuário.
	 * @param authenticationPackage Pacote de autenticação original.
	 * @param signedPackageB64 Pacote de autenticação assinado (Base64).
	 * @return Informações do certificado do usuário.
	 * @throws SignerException
	 */
	public CertificateInformation validatePackageAndGetCertificateInformation(String authenticationPackage, String signedPackageB64) throws SignerException;

}
