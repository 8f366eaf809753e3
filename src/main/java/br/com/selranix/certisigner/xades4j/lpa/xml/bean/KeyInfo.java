package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Contém dados essenciais para validar a assinatura do arquivo para
 * o padrão XAdES.<br>
 * <br>
 * 
 */
@XStreamAlias("KeyInfo")
public class KeyInfo {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(KeyInfo.class);

	/**
	 * Contém dados do certificado público que foi utilizado para realizar a Hash da
	 * assinatura digital.
	 */
	@XStreamAlias("ds:KeyValue")
	private KeyValue keyValue;

	/**
	 * Maps the ds:X509Data child element; if that element is absent in the XML, this field stays
	 * null.
	 */
	@XStreamAlias("ds:X509Data")
	private X509Data x509Data;

	/**
	 * Construtor padrão.
	 */
	public KeyInfo() {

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
	 * @return keyValue
	 */
	public KeyValue getKeyValue() {

		// Null when the signature carries no ds:KeyValue element.
		return keyValue;
	}

	/**
	 * @param keyValue define keyValue
	 */
	public void setKeyValue(KeyValue keyValue) {

		this.keyValue = keyValue;
	}

	/**
	 * @return x509Data
	 */
	public X509Data getX509Data() {

		return x509Data;
	}

	/**
	 * @param x509Data define x509Data
	 */
	public void setX509Data(X509Data x509Data) {

		this.x509Data = x509Data;
	}
}
