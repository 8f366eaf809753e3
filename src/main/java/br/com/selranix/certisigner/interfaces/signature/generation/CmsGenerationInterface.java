package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;

/**
 * Define comportamentos de geração de assinaturas Cryptographic Message Syntax.
 */
public interface CmsGenerationInterface extends GenerationInterface {

	/**
	 * Gera uma assinatura de acordo com o certificado passado por parâmetro sobre um conteúdo passado.
	 * @param cert Certificado utilizado na assinatura.
	 * @param stringCerts Certificados a serem inclusos na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate cert, String stringCerts, String message) throws SignerException;

	/**
	 * Gera uma assinatura de acordo com o certificado passado por parâmetro sobre um conteúdo passado.
	 * @param cert Certificado utilizado na assinatura.
	 * @param stringCerts Certificados a serem inclusos na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate cert, String stringCerts, String message, CommitmentType commitmentType)
			throws SignerException;

	/**
	 * Gera uma assinatura de acordo com o certificado passado por parâmetro sobre um conteúdo passado.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate cert, String message) throws SignerException;

	/**
	 * Gera uma assinatura de acordo com o certificado passado por parâmetro sobre um conteúdo passado.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate cert, String message, CommitmentType commitmentType)
			throws SignerException;

	/**
	 * Gera assinaturas de múltiplos documentos de acordo com o certificado passado por parâmetro.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @param stringCerts Certificados a serem inclusos na assinatura.
	 * @return Assinaturas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate cert, String message, String stringCerts)
			throws SignerException;

	/**
	 * Gera assinaturas de múltiplos documentos de acordo com o certificado passado por parâmetro.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @param stringCerts Certificados a serem inclusos na assinatura.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return Assinaturas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate cert, String message, String stringCerts,
			CommitmentType commitmentType) throws SignerException;

	/**
	 * Gera assinaturas de múltiplos documentos de acordo com o certificado passado por parâmetro.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @return Assinaturas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate cert, String message) throws SignerException;

	/**
	 * Gera assinaturas de múltiplos documentos de acordo com o certificado passado por parâmetro.
	 * @param cert Certificado utilizado na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @param commitmentType Assinatura para indicar compromisso.
	 * @return Assinaturas.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate cert, String message,
			CommitmentType commitmentType) throws SignerException;
	
}
