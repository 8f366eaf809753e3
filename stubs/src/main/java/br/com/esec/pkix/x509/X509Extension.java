// Stand-in for the e-Sec SDK's certificate extension base (the type X509Extensions.getExtension returns).
package br.com.esec.pkix.x509;

/** A certificate extension: its OID, criticality and DER value (the extnValue contents). */
public class X509Extension {

	private final String oid;
	private final boolean critical;
	private final byte[] value;

	/** Creates the extension. */
	public X509Extension(String oid, boolean critical, byte[] value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	/** Dotted OID of the extension. */
	public String getOid() {
		return oid;
	}

	/** Whether the extension is critical. */
	public boolean isCritical() {
		return critical;
	}

	/** DER value of the extension (contents of the extnValue OCTET STRING). */
	public byte[] getValue() {
		return value.clone();
	}
}
