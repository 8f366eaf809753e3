// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.CertificateAndKey (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.PrivateKey;

import br.com.esec.pkix.x509.X509CertificateImpl;

/**
 * A certificate chain, its private key (may be null) and the JCA provider that can use the key.
 */
public class CertificateAndKey {

	private final X509CertificateImpl[] chain;
	private final CryptoDevice device;
	private final String alias;
	private final PrivateKey key;
	private final String provider;

	/**
	 * @param chain the chain, signer first
	 * @param device the device holding the key, may be null
	 * @param alias the entry's alias, may be null
	 * @param key the private key, may be null
	 * @param provider the JCA provider name able to use the key
	 */
	public CertificateAndKey(X509CertificateImpl[] chain, CryptoDevice device, String alias, PrivateKey key, String provider) {
		this.chain = chain;
		this.device = device;
		this.alias = alias;
		this.key = key;
		this.provider = provider;
	}

	/** The chain, signer first. */
	public X509CertificateImpl[] getCertificateChain() {
		return chain;
	}

	/** The private key, may be null. */
	public PrivateKey getPrivateKey() {
		return key;
	}

	/** The JCA provider name able to use the key. */
	public String getProvider() {
		return provider;
	}

	@Override
	public String toString() {
		return "CertificateAndKey[" + alias + ", " + provider + (device == null ? "" : ", " + device.getClass().getSimpleName()) + "]";
	}
}
