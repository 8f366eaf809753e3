package br.com.selranix.ades.cades.signingpolicy.icpbrasil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * ICP-Brasil list of approved CAdES signature policies, LPA v2 (DOC-ICP-15.03), read from DER, bare or as the
 * content of a CMS SignedData: LPA ::= SEQUENCE { version INTEGER {v2(1)}, policyInfos SEQUENCE OF PolicyInfo,
 * nextUpdate GeneralizedTime }. The SignedData's signature is not checked here.
 */
public class LPASignaturePoliciesListV2 {

	private final Date nextUpdate;
	private final PolicyInfos policyInfos = new PolicyInfos();

	/** Decodes the list; any decoding error is thrown as LPASignaturePoliciesListException. */
	public LPASignaturePoliciesListV2(byte[] der) throws LPASignaturePoliciesListException {
		try {
			ASN1Sequence lpa = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
			// A ContentInfo starts with its contentType OID and a bare LPA starts with its version
			// INTEGER, so the first element tells the two apart.
			if (CMSObjectIdentifiers.signedData.equals(lpa.getObjectAt(0))) {
				SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(lpa).getContent());
				// Only the encapsulated content is read; signers and certificates are ignored.
				byte[] content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
				lpa = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(content));
			}
			// Elements are read by position: 0 version (not checked), 1 policyInfos, 2 nextUpdate.
			if (lpa.size() != 3) {
				throw new IllegalArgumentException("LPA has " + lpa.size() + " fields, 3 expected");
			}
			// An empty policyInfos gives an empty list, not an error.
			for (ASN1Encodable info : ASN1Sequence.getInstance(lpa.getObjectAt(1))) {
				policyInfos.list.add(new LPAPolicyInfoV2(ASN1Sequence.getInstance(info)));
			}
			nextUpdate = ASN1GeneralizedTime.getInstance(lpa.getObjectAt(2)).getDate();
		} catch (Exception e) {
			// Every failure, including IllegalArgumentException from an incomplete PolicyInfo,
			// becomes the checked exception, so no half-built list reaches the caller.
			throw new LPASignaturePoliciesListException("Error decoding the LPA (CAdES policies list): " + e, e);
		}
	}

	/** @return the date by which a new list is to be published */
	public Date getNextUpdate() {
		return nextUpdate;
	}

	/** @return the list's policies */
	public PolicyInfos getPolicyInfos() {
		return policyInfos;
	}

	/** The list's PolicyInfo entries. */
	public static class PolicyInfos {

		private final List<LPAPolicyInfoV2> list = new ArrayList<LPAPolicyInfoV2>();

		/** @return the entries, LPAPolicyInfoV2 each */
		@SuppressWarnings("rawtypes")
		public List getPolicyInfoList() {
			// Returns the backing list itself, so changes made by callers show in this object.
			return list;
		}
	}
}
