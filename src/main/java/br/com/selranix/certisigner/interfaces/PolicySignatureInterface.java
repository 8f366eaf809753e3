package br.com.selranix.certisigner.interfaces;

import br.com.selranix.certisigner.bean.PolicyQualifier;

/**
 * Holds the policy qualifier applied to document signatures; getPolicy returns null until
 * definePolicy has been called.
 */
public interface PolicySignatureInterface {
	
	/**
	 * Define uma PolicyQualifier a ser usada em uma assinatura de um documento.
	 * @param qualifier PolicyQualifier.
	 */
	public void definePolicy(PolicyQualifier qualifier);
	
	/**
	 * Retorna PolicyQualifier definida. Se não houver definida, retorna <code>null</code>
	 * @return PolicyQualifier definida.
	 */
	public PolicyQualifier getPolicy();

}
