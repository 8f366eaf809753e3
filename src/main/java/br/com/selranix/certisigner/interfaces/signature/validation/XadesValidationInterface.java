/*
 * Adds to the XML signature checks a variant that verifies an already parsed DOM Document.
 */
package br.com.selranix.certisigner.interfaces.signature.validation;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.signature.ResultSignatureValidation;

import org.w3c.dom.Document;

public interface XadesValidationInterface extends XmlDSigValidationInterface{
	
	public ResultSignatureValidation verifySignature(Document paDocument) throws SignerException ;
}
