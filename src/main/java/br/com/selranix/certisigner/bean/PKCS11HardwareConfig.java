package br.com.selranix.certisigner.bean;

import java.util.Arrays;

/**
 * Parâmetros de configuração do HSM que utiliza a interface PKCS#11
 *
 */
public class PKCS11HardwareConfig {

	/* Iniciador vazio de inicialização do campo */
	private String driver = null;

	/* Iniciador vazio de inicialização do campo */
	private Integer slot = null;

	/* Iniciador vazio de inicialização do campo */
	private char[] pin = null;
	

	/**
	 * Construtor
	 * 
	 * @param driver Localização físicas das dlls na estação de trabalho
	 * @param slot Slot do HSM no qual se encontra o certificado digital
	 * @param pin PIN de acesso ao HSM
	 */
	public PKCS11HardwareConfig(String driver, Integer slot, char[] pin) { 
		this.driver = driver; 
		this.slot = slot; 
		// The pin array is kept by reference, so later changes to the caller's array also change
		// equals and hashCode.
		this.pin = pin; 
	}
	
	/**
	 * Função para obter o caminho do driver do HSM
	 * 
	 * @return String
	 */
	public String getDriver() { return this.driver; }

	public Integer getSlot() { return this.slot; } 
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((driver == null) ? 0 : driver.hashCode());
		// Arrays.hashCode hashes the pin by content, matching Arrays.equals below; a null pin
		// contributes 0.
		result = prime * result + Arrays.hashCode(pin);
		result = prime * result + ((slot == null) ? 0 : slot.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a subclass instance is never equal to an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		PKCS11HardwareConfig other = (PKCS11HardwareConfig) obj;
		if (driver == null) {
			if (other.driver != null)
				return false;
		} else if (!driver.equals(other.driver))
			return false;
		if (!Arrays.equals(pin, other.pin))
			return false;
		if (slot == null) {
			if (other.slot != null)
				return false;
		} else if (!slot.equals(other.slot))
			return false;
		return true;
	}

}
