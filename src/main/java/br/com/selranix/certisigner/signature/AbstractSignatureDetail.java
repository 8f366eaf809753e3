package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representa o contêiner que possui todas as informações genéricas de uma assinatura digital
 * ou carimbo de tempo.
 *
 */
abstract class AbstractSignatureDetail implements DetailInterface {

	private static Logger logger = LoggerFactory.getLogger(AbstractSignatureDetail.class);
		/**
	 * Indica se a assinatura[carim de tempo] é válida.
	 */
	protected boolean valid;

	/**
	 * Armazena uma lista de erros ligados a assinatura[carim de tempo].
	 */
	protected List<ErrorMessageInterface> errorMessages = new ArrayList<ErrorMessageInterface>();

	/**
	 * Indica se a assinatura[carim de tempo] é válida.
	 * 
	 * @return true | false
	 */
	public boolean isValid() {
		// Defaults to false until setValid is called; setValid is package-private so only this
		// package can change the status.
		return this.valid;
	}

	/**
	 * Seta o valor 'correto' em qualquer forma de utilização.
	 * 
	 * @param valid
	 *            'Novo' valor para o status da assinatura digital[carimbo de tempo]
	 */
	final void setValid(final boolean valid) {
		this.valid = valid;
	}

	/**
	 * Recupera todas as mensagens de erro relacionadas a assinatura[carimbo de
	 * tempo].
	 * 
	 * @return List<ErrorMessageInterface>
	 */
	@Override
	public List<ErrorMessageInterface> getErrorMessages() {
		return this.errorMessages;
	}
        
        	/** Construtor padrão */
	AbstractSignatureDetail() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}
	}
        
}
