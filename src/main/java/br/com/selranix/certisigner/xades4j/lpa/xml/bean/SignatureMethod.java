package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe que representa o método de assinatura utilizado neste
 * documento <SignatureMethod Algorithm="
 * http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"/>.<br>
 * <br>
 * 
 */
@XStreamAlias("SignatureMethod")
public class SignatureMethod {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(SignatureMethod.class);

	/**
	 * Fórmula do algoritmo a ser utilizada
	 */
	@XStreamAlias("Algorithm")
	@XStreamAsAttribute
	private String algorithm;

	/**
	 * Construtor padrão.
	 */
	public SignatureMethod() {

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
	 * @return algorithm
	 */
	public String getAlgorithm() {

		// Taken from the Algorithm attribute, not from a child element.
		return algorithm;
	}

	/**
	 * @param algorithm define algorithm
	 */
	public void setAlgorithm(String algorithm) {

		this.algorithm = algorithm;
	}
}
