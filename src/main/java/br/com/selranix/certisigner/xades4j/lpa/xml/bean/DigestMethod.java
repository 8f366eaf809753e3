package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa o método de digest <ds:DigestMethod
 * Algorithm="http://www.w3.org/2001/04/xmlenc#sha256"/>.<br>
 * <br>
 * 
 */
@XStreamAlias("ds:DigestMethod")
public class DigestMethod {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(DigestMethod.class);

	/**
	 * Fórmula do algoritmo a ser utilizada
	 */
	@XStreamAlias("Algorithm")
	@XStreamAsAttribute
	private String algorithm;

	/**
	 * Construtor padrão.
	 */
	public DigestMethod() {

		// Trace-only logging of the constructor signature; exceptions are ignored so construction
		// still succeeds.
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

		// Taken from the Algorithm attribute of ds:DigestMethod; it may be null if the attribute
		// is absent.
		return algorithm;
	}

	/**
	 * @param algorithm define algorithm
	 */
	public void setAlgorithm(String algorithm) {

		this.algorithm = algorithm;
	}
}
