package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa o algoritmo de canonicalização utilizada neste
 * documento <CanonicalizationMethod Algorithm=
 * "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"/>.<br>
 * <br>
 * 
 */
@XStreamAlias("CanonicalizationMethod")
public class CanonicalizationMethod {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(CanonicalizationMethod.class);

	/**
	 * Algoritmo de canonicalização.
	 */
	@XStreamAlias("Algorithm")
	@XStreamAsAttribute
	private String algorithm;

	/**
	 * Construtor padrão.
	 */
	public CanonicalizationMethod() {

		// Trace-only logging of the constructor signature; reflection failures are swallowed.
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

		// This is the Algorithm attribute of the element, not a child element, because of
		// XStreamAsAttribute.
		return algorithm;
	}

	/**
	 * @param algorithm define algorithm
	 */
	public void setAlgorithm(String algorithm) {

		this.algorithm = algorithm;
	}
}
