// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.AttributeList: CMS attributes in insertion order.
package br.com.esec.pkix.x509;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

import br.com.esec.asn1.DecodingException;

/** An ordered list of attributes. */
public class AttributeList implements Iterable<X509Attribute> {

	private final List<X509Attribute> attributes = new ArrayList<>();

	/** Creates an empty list. */
	public AttributeList() {
	}

	/** Decodes a SET OF Attribute, each into its registered subclass. */
	public static AttributeList getInstance(ASN1Set set) throws DecodingException {
		AttributeList list = new AttributeList();
		if (set != null) {
			for (int i = 0; i < set.size(); i++) {
				list.addAttribute(X509Attribute.getInstance(
						org.bouncycastle.asn1.cms.Attribute.getInstance(set.getObjectAt(i))));
			}
		}
		return list;
	}

	/** Appends an attribute; null is ignored. */
	public void addAttribute(X509Attribute attribute) {
		if (attribute != null) {
			attributes.add(attribute);
		}
	}

	/** First attribute of the given type, or null. */
	public X509Attribute getAttribute(String oid) {
		for (X509Attribute a : attributes) {
			if (oid.equals(a.getOid())) {
				return a;
			}
		}
		return null;
	}

	/** Every attribute of the given type, in order. */
	public List<Object> getAttributes(String oid) {
		List<Object> result = new ArrayList<>();
		for (X509Attribute a : attributes) {
			if (oid.equals(a.getOid())) {
				result.add(a);
			}
		}
		return result;
	}

	/** Every attribute, in order. */
	public X509Attribute[] getAttributes() {
		return attributes.toArray(new X509Attribute[0]);
	}

	/** Number of attributes. */
	public int size() {
		return attributes.size();
	}

	@Override
	public Iterator<X509Attribute> iterator() {
		return attributes.iterator();
	}

	/** The attributes as a DER SET OF Attribute (DER sorts the elements). */
	public ASN1Set toASN1Set() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Attribute a : attributes) {
			v.add(a.toASN1());
		}
		return new DERSet(v);
	}
}
