package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objeto de saída da função geradora/finalizadora PDF para RDD e PDF com atributos
 * 
 *
 */
public final class PdfGenerationServiceReturn {

	/* Logger */
	private static Logger logger = LoggerFactory.getLogger(PdfGenerationServiceReturn.class);
	
	/* Chave da hashtable temporária */
	private long mapKey;

	/* Atributos a serem assinados */
	private byte[] attributesToSign;

	/* Attributos assinados */
	private byte[] signedAttributes;

	/**
	 * Construtor
	 * 
	 * @param mapKey Chave da hashtable temporária
	 * @param attributesToSign Série de bytes representando os atributos a a serem assinados
	 */
	public PdfGenerationServiceReturn(long mapKey,
			byte[] attributesToSign) {

		if (logger.isTraceEnabled()) {
			try {
				Utilities
						.printLogConstructor(
								logger,
								new Object() {
								}.getClass()
										.getEnclosingConstructor()
										.getParameterTypes());
			} catch (Exception ignore) {
			}

		}

		// This constructor leaves signedAttributes null and the second one leaves attributesToSign
		// null, so which getter is non-null shows which phase built the object.
		this.mapKey = mapKey;
		this.attributesToSign = attributesToSign;
	}

	/**
	 * Construtor
	 * 
	 * @param signedAttributeBytes Série de bytes representando os atributos já assinados
	 * @param mapKey Chave da hashtable temporária
	 */
	public PdfGenerationServiceReturn(byte[] signedAttributeBytes, long mapKey) {

		if (logger.isTraceEnabled()) {
			try {
				Utilities
						.printLogConstructor(
								logger,
								new Object() {
								}.getClass()
										.getEnclosingConstructor()
										.getParameterTypes());
			} catch (Exception ignore) {
			}

		}

		// The overloads differ only by parameter order, (long, byte[]) versus (byte[], long);
		// swapping the arguments picks the other constructor.
		this.signedAttributes = signedAttributeBytes;
		this.mapKey = mapKey;
	}

	/**
	 * Getter do campo mapKey
	 * 
	 * @return long (Chave da hashtable)
	 */
	public final long getMapKey() {
		return mapKey;
	}

	/**
	 * Getter do campo attributesToSign
	 * 
	 * @return byte[] (Atributos a serem assinados)
	 */
	public final byte[] getAttributesToSign() {
		// The stored array itself is returned, without a copy.
		return attributesToSign;
	}

	/**
	 * Getter do campo signedAttributes
	 * 
	 * @return byte[]
	 */
	public final byte[] getSignedAttributes() {
		return signedAttributes;
	}
}
