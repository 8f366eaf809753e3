package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Contém dados do certificado público que foi utilizado para realizar
 * a Hash da assinatura digital.<br>
 * <br>
 * 
 */
@XStreamAlias("KeyValue")
public class KeyValue {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(KeyValue.class);

	/**
	 * Contém a chave RSA e o valor para validar em conjunto com o x509Data a assinatura digital.
	 */
	@XStreamAlias("ds:RSAKeyValue")
	private RSAKeyValue rsaKeyValue;

	/**
	 * Construtor padrão.
	 */
	public KeyValue() {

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
	 * @return rsaKeyValue
	 */
	public RSAKeyValue getRsaKeyValue() {
	
		// Null when ds:KeyValue has no ds:RSAKeyValue child.
		return rsaKeyValue;
	}

	/**
	 * @param rsaKeyValue define rsaKeyValue 
	 */
	public void setRsaKeyValue(RSAKeyValue rsaKeyValue) {
	
		this.rsaKeyValue = rsaKeyValue;
	}
}
