package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.esec.sdk.manager.CertificateManager;

/**
 * Define comportamentos de geração de assinaturas Cryptographic Message Syntax detached data.
 */
public interface CmsDetachedGenerationInterface extends CmsGenerationInterface {

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>detached</code> de acordo com o 
	 * certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(final Certificate certificate, final String signature, final String signatureURL, final String signaturePath)
			throws SignerException;

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>detached</code> de acordo com o 
	 * certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final SignatureLocation signatureLocation) throws SignerException;

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>detached</code> de acordo com o 
	 * certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final CommitmentType commitmentType) throws SignerException;

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>detached</code> de acordo com o 
	 * certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final CommitmentType commitmentType, final SignatureLocation signatureLocation)
			throws SignerException;
	
	/**
	 * Gera co-assinaturas de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @return ResultSignatureGeneration[] contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath) throws SignerException;

	/**
	 * Gera co-assinaturas de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration[] contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final SignatureLocation signatureLocation) throws SignerException;

	/**
	 * Gera co-assinaturas de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return ResultSignatureGeneration[] contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final CommitmentType commitmentType) throws SignerException;

	/**
	 * Gera co-assinaturas de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param signatureURL buscar assinatura em URL
	 * @param signaturePath buscar assinatura em path
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration[] contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(final Certificate certificate, final String signature, final String signatureURL,
			final String signaturePath, final CommitmentType commitmentType, final SignatureLocation signatureLocation) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL, CertificateManager cm) 
			throws SignerException;

	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @param timeStampUrl url timestamp
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL, String timeStampUrl) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @param timeStampUrl url timestamp
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL, String timeStampUrl, CertificateManager cm) 
			throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @param timeStampUrl url timestamp
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL, String timeStampUrl, 
			SignatureLocation signatureLocation) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @param timeStampUrl url timestamp
	 * @param signatureLocation Local da assinatura.
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL, String timeStampUrl, 
			SignatureLocation signatureLocation, CertificateManager cm) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param signatureURL caminho ou URL da assinatura
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String signatureURL) throws SignerException;
	
}
