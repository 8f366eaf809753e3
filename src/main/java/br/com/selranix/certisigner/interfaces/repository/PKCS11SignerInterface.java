package br.com.selranix.certisigner.interfaces.repository;

/**
 * Realiza assinaturas utilizando tokens baseados em PKCS#11.
 */
public interface PKCS11SignerInterface extends HardwareRepositoryInterface {

	/**
	 * Retorna <code>true</code> se um token PKCS#11 está conectado ao host. Este método apenas retorna informação sobre
	 * o status do token.
	 * @return <code>true</code> se um token PKCS#11 está conectado ao host ou <code>false</code> em caso contrário.
	 */
	public boolean hasToken();

}
