package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;

/**
 * Define comportamentos de geração de assinaturas XML XmlDSig detached data.
 */
public interface XmlDSigDetachedGenerationInterface extends XmlDSigGenerationInterface {

	/**
	 * Gera uma assinatura XML XmlDSig do tipo <code>detached</code> de acordo com o certificado passado por parâmetro 
	 * sobre um conteúdo passado.
	 * @param certificate Certificado utilizado na assinatura.
	 * @param content Conteúdo da assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate certificate, String content, String message) throws SignerException;
	
}
