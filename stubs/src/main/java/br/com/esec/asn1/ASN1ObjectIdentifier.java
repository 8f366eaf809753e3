// Stand-in for the e-Sec SDK class br.com.esec.asn1.ASN1ObjectIdentifier (the SDK itself can't be had).
package br.com.esec.asn1;

/**
 * A wrapper of BouncyCastle's {@link org.bouncycastle.asn1.ASN1ObjectIdentifier}.
 */
public class ASN1ObjectIdentifier {

	private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;

	/** From the dotted form, e.g. "2.16.76.1.7.1.1.2.3". */
	public ASN1ObjectIdentifier(String dotted) {
		this.oid = new org.bouncycastle.asn1.ASN1ObjectIdentifier(dotted);
	}

	public ASN1ObjectIdentifier(org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	/** The dotted form. */
	public String getOid() {
		return oid.getId();
	}

	/** The arcs of the identifier. */
	public int[] getID() {
		String[] parts = oid.getId().split("\\.");
		int[] arcs = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			arcs[i] = Integer.parseInt(parts[i]);
		}
		return arcs;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ASN1ObjectIdentifier && ((ASN1ObjectIdentifier) o).oid.equals(oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	/** The dotted form. */
	@Override
	public String toString() {
		return oid.getId();
	}
}
