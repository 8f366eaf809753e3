// Stand-in for the e-Sec SDK class br.com.esec.providerconf.SimpleCipherFactory (the SDK itself can't be had).
package br.com.esec.providerconf;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Ciphers from one named JCA provider, or from any provider when the name is null.
 */
public class SimpleCipherFactory {

	private final String providerName;

	public SimpleCipherFactory(String providerName) {
		this.providerName = providerName;
	}

	/** A cipher for the transformation. */
	public Cipher getCipher(String transformation) throws GeneralSecurityException {
		return providerName == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, providerName);
	}
}
