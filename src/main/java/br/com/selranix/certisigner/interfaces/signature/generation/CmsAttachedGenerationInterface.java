package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;
import br.com.esec.sdk.manager.CertificateManager;

/**
 * Define comportamentos de geração de assinaturas Cryptographic Message Syntax attached data.
 */
public interface CmsAttachedGenerationInterface extends CmsGenerationInterface {
	
	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>attached</code> de acordo com 
	 * o certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(Certificate certificate, String signature) throws SignerException;

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>attached</code> de acordo com 
	 * o certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param location Local da assinatura.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(Certificate certificate, String signature, SignatureLocation location) throws SignerException;
	
	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>attached</code> de acordo com 
	 * o certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(Certificate certificate, String signature, CommitmentType commitmentType) throws SignerException;

	/**
	 * Gera uma assinatura CoSigned (assinatura anexada criada a partir da cópia das informações de outra assinatura) 
	 * do tipo <code>attached</code> de acordo com 
	 * o certificado passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura a ser co-assinada.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @param location Local da assinatura.
	 * @return ResultSignatureGeneration contendo o resultado da assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration coSignDocument(Certificate certificate, String signature, CommitmentType commitmentType, 
			SignatureLocation location) throws SignerException;

	/**
	 * Gera co-assinaturas do tipo encapsulated de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @return ResultSignatureGeneration[] contendo o resultado de todas as co-assinaturas encontradas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String signature) throws SignerException;
	
	/**
	 * Gera co-assinaturas do tipo encapsulated de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param location Local da assinatura.
	 * @return ResultSignatureGeneration[] contendo o resultado de todas as co-assinaturas encontradas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String signature, SignatureLocation location) 
			throws SignerException;
	
	/**
	 * Gera co-assinaturas do tipo encapsulated de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return ResultSignatureGeneration[] contendo o resultado de todas as co-assinaturas encontradas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String signature, CommitmentType commitmentType) 
			throws SignerException;
	
	/**
	 * Gera co-assinaturas do tipo encapsulated de acordo com o certificado 
	 * passado por parâmetro sobre uma assinatura passada.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param signature Assinatura contendo a co-assinatura
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @param location Local da assinatura.
	 * @return ResultSignatureGeneration[] contendo o resultado de todas as co-assinaturas encontradas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String signature, CommitmentType commitmentType,
			SignatureLocation location) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, CertificateManager cm) throws SignerException;

	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param timeStampUrl url timestamp
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String timeStampUrl) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param timeStampUrl url timestamp
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String timeStampUrl, CertificateManager cm) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param timeStampUrl url timestamp
	 * @param signatureLocation Local da assinatura.
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String timeStampUrl, 
			SignatureLocation signatureLocation) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @param timeStampUrl url timestamp
	 * @param signatureLocation Local da assinatura.
	 * @param cm evidência
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature, String timeStampUrl, 
			SignatureLocation signatureLocation, CertificateManager cm) throws SignerException;
	
	/**
	 * Adiciona uma TimeStamp em uma assinatura encoded.
	 * @param signature encoded
	 * @return ResultSignatureGeneration
	 * @throws SignerException
	 */
	public ResultSignatureGeneration addTimeStampToken(String signature) throws SignerException;
	
}
