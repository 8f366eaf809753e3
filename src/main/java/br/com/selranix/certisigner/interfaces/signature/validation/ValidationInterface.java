package br.com.selranix.certisigner.interfaces.signature.validation;

/**
 * Common parent of the signature validation interfaces.
 * 
 */
public interface ValidationInterface {

}
