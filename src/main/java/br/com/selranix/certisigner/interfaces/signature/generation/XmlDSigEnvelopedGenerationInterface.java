package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.signature.ResultSignatureGeneration;

/**
 * Define comportamentos de geração de assinaturas XML XmlDSig enveloped data.
 */
public interface XmlDSigEnvelopedGenerationInterface extends GenerationInterface, XmlDSigValidationInterface {

	/**
	 * Gera uma assinatura XML XmlDSig do tipo <code>enveloped</code> de acordo com o certificado passado por parâmetro 
	 * sobre um conteúdo passado.
	 * @param cert Certificado utilizado na assinatura.
	 * @param certs Certificados a serem inclusos na assinatura.
	 * @param message Conteúdo a ser assinado.
	 * @return Assinatura.
	 * @throws SignerException
	 */
	public ResultSignatureGeneration signDocument(Certificate cert, String certs, String message) throws SignerException;
	
}
