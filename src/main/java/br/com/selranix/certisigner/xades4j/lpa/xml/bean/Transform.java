package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa a <Transform Algorithm=
 * "http://www.w3.org/2000/09/xmldsig#enveloped-signature"/>.<br>
 * <br>
 * 
 */
@XStreamAlias("ds:Transform")
public class Transform {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(Transform.class);

	/**
	 * Algoritmo de transformação.
	 */
	@XStreamAlias("Algorithm")
	@XStreamAsAttribute
	private String algorithm;
	
	/**
	 * Expressão XPath da transformação.
	 */
	@XStreamAlias("ds:XPath")
	private String xPath;

	/**
	 * Construtor padrão.
	 */
	public Transform() {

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

		return algorithm;
	}

	/**
	 * @param algorithm define algorithm
	 */
	public void setAlgorithm(String algorithm) {

		this.algorithm = algorithm;
	}

	/**
	 * @return xPath
	 */
	public String getxPath() {
	
		// The accessor names getxPath and setxPath follow the field name xPath; the value maps the
		// ds:XPath child element and is null when that element is absent.
		return xPath;
	}

	/**
	 * @param xPath define xPath 
	 */
	public void setxPath(String xPath) {
	
		this.xPath = xPath;
	}
}
