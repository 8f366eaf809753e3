/*
 * Reports a CMS package holding no embedded content, with all three step identifiers zero.
 */
package br.com.selranix.certisigner.exceptions;

public class NoContentInsideCMSException extends SignerException{
	
	public NoContentInsideCMSException() {
		super(0, 0, 0, "Não existe nenhum conteúdo neste pacote. A assinatura não é do tipo DETACHED?");
	}
}
