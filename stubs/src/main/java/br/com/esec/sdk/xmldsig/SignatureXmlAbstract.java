// Stand-in for the e-Sec SDK class br.com.esec.sdk.xmldsig.SignatureXmlAbstract (the SDK itself can't be had).
package br.com.esec.sdk.xmldsig;

/**
 * Only the global name of the JCA provider for XML signatures, which no stand-in reads: the XML
 * signatures here are made by xades4j and the JDK's XMLDSig with the signer's own key.
 */
public abstract class SignatureXmlAbstract {

	/** Sets the JCA provider name for XML signatures. */
	public static void setProvider(String providerName) {
	}
}
