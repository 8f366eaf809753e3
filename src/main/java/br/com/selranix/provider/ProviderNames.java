package br.com.selranix.provider;

/**
 * Names of the JCA providers the SDK uses.
 */
public enum ProviderNames {

	/** The default provider, the same one RepositoryService reports while no device is loaded. */
	DEFAULT("J128");

	private final String descricao;

	ProviderNames(String descricao) {
		this.descricao = descricao;
	}

	/** @return the JCA provider name */
	public String getDescricao() {
		return descricao;
	}
}
