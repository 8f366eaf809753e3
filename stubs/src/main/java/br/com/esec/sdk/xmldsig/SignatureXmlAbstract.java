// Stand-in for the e-Sec SDK class br.com.esec.sdk.xmldsig.SignatureXmlAbstract (the SDK itself can't be had).
package br.com.esec.sdk.xmldsig;

/**
 * Only the global name of the JCA provider for XML signatures.
 */
public abstract class SignatureXmlAbstract {

	private static volatile String provider;

	/** Sets the JCA provider name for XML signatures. */
	public static void setProvider(String providerName) {
		provider = providerName;
	}

	public static String getProvider() {
		return provider;
	}
}
