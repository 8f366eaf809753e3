// Stand-in for the e-Sec SDK class br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute (the SDK itself can't be had).
package br.com.esec.pkix.etsi;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;

import br.com.esec.pkix.x509.X509Attribute;

/**
 * Stand-in for the e-Sec SDK's ETSICommitmentTypeAttribute (the SDK itself can't be had): the
 * commitment-type-indication signed attribute, id-aa-ets-commitmentType.
 */
public class ETSICommitmentTypeAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.16.2.16";

	ETSICommitmentTypeAttribute() {
	}

	/** From a commitment type OID, e.g. 1.2.840.113549.1.9.16.6.1 (proof of origin). */
	public ETSICommitmentTypeAttribute(String commitmentTypeId) {
		super(OID, new CommitmentTypeIndication(new ASN1ObjectIdentifier(commitmentTypeId)));
	}

	/** Dotted commitment type OID. */
	public String getCommitmentTypeId() {
		return CommitmentTypeIndication.getInstance(getValue()).getCommitmentTypeId().getId();
	}

	public static void register() {
		X509Attribute.register(OID, ETSICommitmentTypeAttribute.class);
	}
}
