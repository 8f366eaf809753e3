// Stand-in for the e-Sec SDK class br.com.esec.pkix.etsi.ETSISignaturePolicyId (the SDK itself can't be had).
package br.com.esec.pkix.etsi;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Stand-in for the e-Sec SDK's ETSISignaturePolicyId (the SDK itself can't be had): the
 * SignaturePolicyId of RFC 5126 (sigPolicyId, sigPolicyHash, SPURI qualifier), on BouncyCastle's
 * {@link SignaturePolicyId}.
 */
public class ETSISignaturePolicyId {

	private final SignaturePolicyId id;

	/** From the policy OID, the hash of the policy document and the SPURI (nullable). */
	public ETSISignaturePolicyId(String policyOid, AlgorithmIdentifier hashAlg, byte[] hash, String spuri) {
		OtherHashAlgAndValue h = new OtherHashAlgAndValue(hashAlg, new DEROctetString(hash));
		this.id = spuri == null ? new SignaturePolicyId(new ASN1ObjectIdentifier(policyOid), h)
				: new SignaturePolicyId(new ASN1ObjectIdentifier(policyOid), h, new SigPolicyQualifiers(
						new SigPolicyQualifierInfo[] { new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(spuri)) }));
	}

	ETSISignaturePolicyId(SignaturePolicyId id) {
		this.id = id;
	}

	/** Dotted policy OID. */
	public String getSigPolicyId() {
		return id.getSigPolicyId().getId();
	}

	public SignaturePolicyId toASN1() {
		return id;
	}
}
