// Stand-in for the e-Sec SDK's certificate extension base (the type X509Extensions.getExtension returns).
package br.com.esec.pkix.x509;

/** A certificate extension: its DER value (the extnValue contents). */
public class X509Extension {

	private final byte[] value;

	/** Creates the extension. */
	public X509Extension(byte[] value) {
		this.value = value;
	}

	/** DER value of the extension (contents of the extnValue OCTET STRING). */
	public byte[] getValue() {
		return value.clone();
	}
}
