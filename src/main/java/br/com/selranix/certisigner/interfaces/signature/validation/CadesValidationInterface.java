/*
 * Marks CAdES validators as CMS validators, inheriting the validateSignature contract unchanged.
 */
package br.com.selranix.certisigner.interfaces.signature.validation;

public interface CadesValidationInterface extends CmsValidationInterface{
}
