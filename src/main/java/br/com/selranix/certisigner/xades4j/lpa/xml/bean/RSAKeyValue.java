package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Contém a chave RSA e o valor para validar em conjunto com o x509Data a assinatura digital.<br>
 * <br>
 * 
 */
@XStreamAlias("RSAKeyValue")
public class RSAKeyValue {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(RSAKeyValue.class);

	/**
	 * Valor do certificado para validar em conjunto com o x509Data a assinatura digital.
	 */
	@XStreamAlias("ds:Modulus")
	private String modulus;

	/**
	 * Chave pública expoente utilizado na codificação.
	 */
	@XStreamAlias("ds:Exponent")
	private String exponent;

	/**
	 * Construtor padrão.
	 */
	public RSAKeyValue() {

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
	 * @return modulus
	 */
	public String getModulus() {

		// Kept as the encoded text of ds:Modulus; no numeric conversion is done here.
		return modulus;
	}

	/**
	 * @param modulus define modulus
	 */
	public void setModulus(String modulus) {

		this.modulus = modulus;
	}

	/**
	 * @return exponent
	 */
	public String getExponent() {

		// Kept as the encoded text of ds:Exponent, unparsed.
		return exponent;
	}

	/**
	 * @param exponent define exponent
	 */
	public void setExponent(String exponent) {

		this.exponent = exponent;
	}
}
