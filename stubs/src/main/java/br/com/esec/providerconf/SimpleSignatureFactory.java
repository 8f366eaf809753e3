// Stand-in for the e-Sec SDK class br.com.esec.providerconf.SimpleSignatureFactory (the SDK itself can't be had).
package br.com.esec.providerconf;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Signature engines from one named JCA provider, or from any provider when the name is null.
 */
public class SimpleSignatureFactory {

	private final String providerName;

	public SimpleSignatureFactory(String providerName) {
		this.providerName = providerName;
	}

	/** A signature engine for the algorithm. */
	public Signature getSignature(String algorithm) throws GeneralSecurityException {
		return providerName == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, providerName);
	}
}
