// Stand-in for the e-Sec SDK class br.com.esec.jca.CryptoFactory (the SDK itself can't be had).
package br.com.esec.jca;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

/**
 * JCA look-ups in a named provider, or in any provider when the name is null.
 */
public final class CryptoFactory {

	private static final CryptoFactory INSTANCE = new CryptoFactory();

	private CryptoFactory() {
	}

	/** The single factory. */
	public static CryptoFactory getFactory() {
		return INSTANCE;
	}

	/** A signature engine for the algorithm. */
	public Signature createSignature(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
	}

	/** A key factory for the algorithm. */
	public KeyFactory createKeyFactory(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
	}
}
