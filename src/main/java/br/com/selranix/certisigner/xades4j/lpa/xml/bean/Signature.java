package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Contém dados essenciais para validar a assinatura do arquivo para o padrão XAdES.<br>
 * <br>
 * 
 */
@XStreamAlias("ds:Signature")
public class Signature {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(Signature.class);

	/**
	 * Corresponde a Hash digest realizado das informações do SignatureValue.
	 */
	@XStreamAlias("ds:SignedInfo")
	private SignedInfo signedInfo;
	
	/**
	 * Contém o valor da assinatura digital do arquivo.
	 */
	@XStreamAlias("ds:SignatureValue")
	private String signatureValue;
	
	/**
	 * Contém os dados da chave utilizada na assinatura.
	 */
	@XStreamAlias("ds:KeyInfo")
	private KeyInfo keyInfo;

	/**
	 * Contém a referência para o namespace da tag Signature.
	 */
	@XStreamAlias("xmlns")
	@XStreamAsAttribute
	private String xmlns;
	
	/**
	 * Construtor padrão.
	 */
	public Signature() {

		// Trace-only logging of the constructor signature; exceptions are ignored.
		if (logger.isTraceEnabled()) {

			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());

			} catch (Exception e) {

				// Não faz nada.
			}
		}
	}

	/**
	 * @return signedInfo
	 */
	public SignedInfo getSignedInfo() {
	
		return signedInfo;
	}

	/**
	 * @param signedInfo define signedInfo 
	 */
	public void setSignedInfo(SignedInfo signedInfo) {
	
		this.signedInfo = signedInfo;
	}

	/**
	 * @return signatureValue
	 */
	public String getSignatureValue() {
	
		// Kept as the encoded text of ds:SignatureValue; checking it needs signedInfo and keyInfo
		// as well.
		return signatureValue;
	}

	/**
	 * @param signatureValue define signatureValue 
	 */
	public void setSignatureValue(String signatureValue) {
	
		this.signatureValue = signatureValue;
	}

	/**
	 * @return keyInfo
	 */
	public KeyInfo getKeyInfo() {
	
		return keyInfo;
	}

	/**
	 * @param keyInfo define keyInfo 
	 */
	public void setKeyInfo(KeyInfo keyInfo) {
	
		this.keyInfo = keyInfo;
	}

	/**
	 * @return xmlns
	 */
	public String getXmlns() {
	
		// Written as the plain xmlns attribute on ds:Signature when set; it is null after CMS
		// loading, since that constructor never assigns signature.
		return xmlns;
	}

	/**
	 * @param xmlns define xmlns 
	 */
	public void setXmlns(String xmlns) {
	
		this.xmlns = xmlns;
	}
}
