/*
 * Names the kinds of certificate repository, each carrying a short text description and a numeric
 * value read back through two getters.
 */
package br.com.selranix.certisigner.bean;

/**
 * Enumeration about repository types.
 * 
 */
public enum RepositoryType {
	/**
	 * The numeric values do not follow declaration order: FILE_CER is declared fourth but holds 7,
	 * so ordinal() differs from getValor().
	 */
	CERTIFICATE_REPOSITORY_CAPI("CAPI", 0), CERTIFICATE_REPOSITORY_FILE_PFX(
			"FILE_PFX", 1), CERTIFICATE_REPOSITORY_FILE_JKS("FILE_JKS", 2), CERTIFICATE_REPOSITORY_FILE_CER(
			"FILE_CER", 7), CERTIFICATE_REPOSITORY_PKCS11("PKCS11", 3), CERTIFICATE_REPOSITORY_REPO(
			"REPO", 4), CERTIFICATE_REPOSITORY_JSS("JSS", 5), CERTIFICATE_REPOSITORY_HSM(
			"HSM", 6);

	private String descricao = null;
	private Integer valor = null;

	private RepositoryType(String descricao, int valor) {
		this.descricao = descricao;
		this.valor = new Integer(valor);
	}

	/**
	 * Returns the string description
	 * 
	 * @return Description
	 */
	public final String getDescricao() {
		return descricao;
	}

	/**
	 * Back the value
	 * 
	 * @return Value
	 */
	public final Integer getValor() {
		return valor;
	}
	
	

}
