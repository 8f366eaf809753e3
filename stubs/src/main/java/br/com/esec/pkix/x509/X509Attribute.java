// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.X509Attribute: base of the typed CMS/PKCS#9/ETSI
// attributes, with a registry so that decoded attributes come back as the registered subclass.
package br.com.esec.pkix.x509;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.asn1.DecodingException;
import br.com.esec.pkix.x509.exp.asn1.Attribute;

/**
 * An attribute (type OID and values). Subclasses register with {@link #register(String, Class)} and need a
 * no-argument constructor (any visibility): decoding creates the instance and then sets its OID and values,
 * which the subclass reads through {@link #getValue()}.
 */
public class X509Attribute {

	private static final Logger logger = LoggerFactory.getLogger(X509Attribute.class);

	/** Registered subclasses by dotted OID. */
	private static final Map<String, Class<? extends X509Attribute>> REGISTRY = new ConcurrentHashMap<>();

	/** Attribute classes of the SDK, registered on first use by their public static OID field. */
	private static final String[] KNOWN = { "br.com.esec.pkcs.pkcs9.SigningTimeAttribute",
			"br.com.esec.pkcs.pkcs9.MessageDigestAttribute", "br.com.esec.pkcs.pkcs9.UnstructuredNameAttribute",
			"br.com.esec.pkcs.pkcs9.CounterSignatureAttribute", "br.com.esec.pkcs.pkcs9.microsoft.DocumentNameAttribute",
			"br.com.esec.pkix.etsi.ETSISignaturePolicyAttribute", "br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute",
			"br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute" };

	private static volatile boolean knownRegistered;

	private String oid;
	private ASN1Encodable[] values;

	/** For subclasses created by decoding; OID and values are set afterwards. */
	protected X509Attribute() {
		this.values = new ASN1Encodable[0];
	}

	/** Creates an attribute with the given type and values. */
	public X509Attribute(String oid, ASN1Encodable... values) {
		this.oid = oid;
		this.values = values;
	}

	/** Dotted OID of the attribute type. */
	public String getOid() {
		return oid;
	}

	/** The first value, or null when there is none. */
	public ASN1Encodable getValue() {
		return values.length > 0 ? values[0] : null;
	}

	/** The BouncyCastle form of the attribute. */
	public org.bouncycastle.asn1.cms.Attribute toASN1() {
		return new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(oid), new DERSet(values));
	}

	/** Registers the class built when an attribute of this OID is decoded. */
	public static void register(String oid, Class<? extends X509Attribute> cls) {
		REGISTRY.put(oid, cls);
	}

	/** Decodes a raw attribute into the registered subclass, or a plain X509Attribute. */
	public static X509Attribute getInstance(Attribute attribute) throws DecodingException {
		return getInstance(attribute.toASN1());
	}

	/** Decodes a BouncyCastle attribute into the registered subclass, or a plain X509Attribute. */
	public static X509Attribute getInstance(org.bouncycastle.asn1.cms.Attribute attribute) throws DecodingException {
		registerKnown();
		String type = attribute.getAttrType().getId();
		Class<? extends X509Attribute> cls = REGISTRY.get(type);
		X509Attribute result;
		if (cls == null) {
			result = new X509Attribute();
		} else {
			try {
				Constructor<? extends X509Attribute> ctor = cls.getDeclaredConstructor();
				ctor.setAccessible(true);
				result = ctor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new DecodingException("Cannot create attribute " + cls.getName() + ": " + e.getMessage(), e);
			}
		}
		result.oid = type;
		result.values = attribute.getAttributeValues();
		return result;
	}

	/** Registers the SDK's attribute classes that are present, by their OID field. */
	private static void registerKnown() {
		if (knownRegistered) {
			return;
		}
		for (String name : KNOWN) {
			try {
				Class<?> cls = Class.forName(name, false, X509Attribute.class.getClassLoader());
				Object id = cls.getField("OID").get(null);
				if (id != null && X509Attribute.class.isAssignableFrom(cls)) {
					REGISTRY.putIfAbsent(id.toString(), cls.asSubclass(X509Attribute.class));
				}
			} catch (ClassNotFoundException e) {
				// not part of this build
			} catch (ReflectiveOperationException | RuntimeException e) {
				logger.debug("Attribute class {} not registered: {}", name, e.toString());
			}
		}
		knownRegistered = true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + oid + "]";
	}
}
