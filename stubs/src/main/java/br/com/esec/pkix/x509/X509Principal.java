// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.X509Principal: an X.500 distinguished name.
package br.com.esec.pkix.x509;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** A distinguished name with attribute lookup; equal when the names are equal (canonical form). */
public class X509Principal implements Principal {

	/** Attribute type OIDs for {@link #getFirst(String)} and {@link #getAll(String)}. */
	public static final String COMMON_NAME = "2.5.4.3";
	public static final String ORGANIZATIONAL_UNIT_NAME = "2.5.4.11";
	public static final String ORGANIZATION_NAME = "2.5.4.10";
	public static final String EMAIL_ADDRESS = "1.2.840.113549.1.9.1";
	public static final String SERIAL_NUMBER = "2.5.4.5";

	private final X500Principal principal;
	private final X500Name name;

	/** Creates the principal from a DER Name. */
	public X509Principal(byte[] encoded) {
		this(new X500Principal(encoded));
	}

	/** Creates the principal from a JDK principal. */
	public X509Principal(X500Principal principal) {
		this.principal = principal;
		this.name = X500Name.getInstance(principal.getEncoded());
	}

	/** Value of the first attribute of the given type (DER order), or null. */
	public String getFirst(String attributeType) {
		String[] all = getAll(attributeType);
		return all.length > 0 ? all[0] : null;
	}

	/** Values of every attribute of the given type, in DER order; never null. */
	public String[] getAll(String attributeType) {
		List<String> values = new ArrayList<>();
		for (RDN rdn : name.getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				if (atv.getType().getId().equals(attributeType)) {
					values.add(valueToString(atv.getValue()));
				}
			}
		}
		return values.toArray(new String[0]);
	}

	private static String valueToString(ASN1Encodable value) {
		return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
	}

	/** The name as the JDK prints it, e.g. "CN=x, OU=y, O=z, C=BR". */
	@Override
	public String getName() {
		return principal.toString();
	}

	/** DER encoding of the name. */
	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof X509Principal) {
			return principal.equals(((X509Principal) other).principal);
		}
		if (other instanceof X500Principal) {
			return principal.equals(other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return principal.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
