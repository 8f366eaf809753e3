// Stand-in for the e-Sec SDK class br.com.esec.pkix.etsi.ETSISignaturePolicyAttribute (the SDK itself can't be had).
package br.com.esec.pkix.etsi;

import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;

import br.com.esec.pkix.x509.X509Attribute;

/**
 * Stand-in for the e-Sec SDK's ETSISignaturePolicyAttribute (the SDK itself can't be had): the
 * signature-policy-identifier signed attribute, id-aa-ets-sigPolicyId.
 */
public class ETSISignaturePolicyAttribute extends X509Attribute {

	public static final String OID = "1.2.840.113549.1.9.16.2.15";

	ETSISignaturePolicyAttribute() {
	}

	public ETSISignaturePolicyAttribute(ETSISignaturePolicyId id) {
		super(OID, new SignaturePolicyIdentifier(id.toASN1()));
	}

	/** The explicit policy id, or null for an implied policy. */
	public ETSISignaturePolicyId getSignaturePolicyId() {
		SignaturePolicyIdentifier spi = SignaturePolicyIdentifier.getInstance(getValue());
		return spi.getSignaturePolicyId() == null ? null : new ETSISignaturePolicyId(spi.getSignaturePolicyId());
	}

	public static void register() {
		X509Attribute.register(OID, ETSISignaturePolicyAttribute.class);
	}
}
