/*
 * Declares XML signature checks over a string or a byte array, plus extraction of the signed
 * content from a signature's bytes; every method reports failure as SignerException.
 */
package br.com.selranix.certisigner.interfaces.signature.validation;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;

public interface XmlDSigValidationInterface extends ValidationInterface{
	
	public ResultSignatureValidation verifySignature(String parbtPackage) throws SignerException;

	public ResultSignatureValidation verifySignature(byte[] paby) throws SignerException;
	
	public byte[] extractContent(byte[] obtAssinatura) throws SignerException ;

}
