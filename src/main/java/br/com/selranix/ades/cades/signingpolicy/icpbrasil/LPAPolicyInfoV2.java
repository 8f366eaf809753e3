package br.com.selranix.ades.cades.signingpolicy.icpbrasil;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * One PolicyInfo entry of an ICP-Brasil LPA v2 (DOC-ICP-15.03):
 * SEQUENCE { signingPeriod SEQUENCE { notBefore, notAfter OPTIONAL }, revocationDate [0] GeneralizedTime OPTIONAL,
 * policyOID, policyURI IA5String, policyDigest OtherHashAlgAndValue }.
 */
public class LPAPolicyInfoV2 {

	private Date signingPeriodNotBefore;
	private Date signingPeriodNotAfter;
	private Date revocationDate;
	private String policyOID;
	private String policyURI;

	/** Decodes one PolicyInfo; fields are told apart by their ASN.1 type, and text fields this class does not keep are skipped. */
	LPAPolicyInfoV2(ASN1Sequence seq) throws ParseException {
		for (ASN1Encodable e : seq) {
			ASN1Primitive p = e.toASN1Primitive();
			// policyDigest is also a SEQUENCE. Once notBefore is set, any later sequence matches
			// no branch and is skipped, so only the first sequence is read as the signing period.
			if (p instanceof ASN1Sequence && signingPeriodNotBefore == null) {
				ASN1Sequence period = (ASN1Sequence) p;
				signingPeriodNotBefore = ASN1GeneralizedTime.getInstance(period.getObjectAt(0)).getDate();
				if (period.size() > 1) {
					signingPeriodNotAfter = ASN1GeneralizedTime.getInstance(period.getObjectAt(1)).getDate();
				}
			} else if (p instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) p;
				// The tag's own explicit flag decides how the GeneralizedTime inside [0] is
				// unwrapped.
				revocationDate = ASN1GeneralizedTime.getInstance(tagged, tagged.isExplicit()).getDate();
			} else if (p instanceof ASN1ObjectIdentifier) {
				policyOID = ((ASN1ObjectIdentifier) p).getId();
			} else if (p instanceof ASN1IA5String) {
				policyURI = ((ASN1IA5String) p).getString();
			}
		}
		// notAfter and revocationDate may stay null. The digest is never kept, so it is not
		// checked here.
		if (signingPeriodNotBefore == null || policyOID == null || policyURI == null) {
			throw new IllegalArgumentException("Incomplete PolicyInfo");
		}
	}

	/** @return the policy's OID, dotted */
	public String getPolicyOID() {
		return policyOID;
	}

	/** @return the URI the policy document is published at */
	public String getPolicyURI() {
		return policyURI;
	}

	/** @return the start of the period in which the policy may be used to sign */
	public Date getSigningPeriodNotBefore() {
		return signingPeriodNotBefore;
	}

	/** @return the end of the signing period, or null when open */
	public Date getSigningPeriodNotAfter() {
		return signingPeriodNotAfter;
	}

	/** @return the revocation date, or null when the policy is not revoked */
	public Date getRevocationDate() {
		return revocationDate;
	}
}
