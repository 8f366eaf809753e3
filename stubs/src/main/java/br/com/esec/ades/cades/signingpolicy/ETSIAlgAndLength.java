// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.signingpolicy.ETSIAlgAndLength (the SDK itself can't be had).
package br.com.esec.ades.cades.signingpolicy;

import br.com.esec.asn1.ASN1ObjectIdentifier;

/**
 * Stand-in for the e-Sec SDK's ETSIAlgAndLength (the SDK itself can't be had): RFC 3125
 * AlgAndLength ::= SEQUENCE { algID OBJECT IDENTIFIER, minKeyLength INTEGER OPTIONAL, other OPTIONAL }.
 */
public class ETSIAlgAndLength {

	private final String algID;
	private final Integer minKeyLength;

	ETSIAlgAndLength(String algID, Integer minKeyLength) {
		this.algID = algID;
		this.minKeyLength = minKeyLength;
	}

	/** The algorithm OID. */
	public ASN1ObjectIdentifier getAlgID() {
		return new ASN1ObjectIdentifier(algID);
	}

	/** The minimum key length in bits, or null when the policy sets none. */
	public Integer getMinKeyLength() {
		return minKeyLength;
	}
}
