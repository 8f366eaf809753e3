package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa o ds:SignedInfo da assinatura da LPA: canonicalização, algoritmo de
 * assinatura e a referência assinada.<br>
 * <br>
 * 
 */
@XStreamAlias("ds:SignedInfo")
public class SignedInfo {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(SignedInfo.class);

	/**
	 * Algoritmo de canonicalização.
	 */
	@XStreamAlias("ds:CanonicalizationMethod")
	private CanonicalizationMethod canonicalizationMethod;

	/**
	 * Algoritmo de assinatura.
	 */
	@XStreamAlias("ds:SignatureMethod")
	private SignatureMethod signatureMethod;

	/**
	 * Referência ao conteúdo assinado.
	 */
	@XStreamAlias("ds:Reference")
	private Reference reference;

	/**
	 * Construtor padrão.
	 */
	public SignedInfo() {

		// The guard skips the anonymous class and reflection entirely when trace logging is off.
		if (logger.isTraceEnabled()) {

			try {
				// The anonymous object only serves to reach this constructor by reflection.
				// Exceptions are swallowed so logging can never make construction fail.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());

			} catch (Exception e) {

				// Não faz nada.
			}
		}
	}

	/**
	 * @return canonicalizationMethod
	 */
	public CanonicalizationMethod getCanonicalizationMethod() {

		return canonicalizationMethod;
	}

	/**
	 * @param canonicalizationMethod define canonicalizationMethod
	 */
	public void setCanonicalizationMethod(CanonicalizationMethod canonicalizationMethod) {

		this.canonicalizationMethod = canonicalizationMethod;
	}

	/**
	 * @return signatureMethod
	 */
	public SignatureMethod getSignatureMethod() {

		return signatureMethod;
	}

	/**
	 * @param signatureMethod define signatureMethod
	 */
	public void setSignatureMethod(SignatureMethod signatureMethod) {

		this.signatureMethod = signatureMethod;
	}

	/**
	 * @return reference
	 */
	public Reference getReference() {

		return reference;
	}

	/**
	 * @param reference define reference
	 */
	public void setReference(Reference reference) {

		// Only one reference is held, so this maps to a single ds:Reference element.
		this.reference = reference;
	}
}
