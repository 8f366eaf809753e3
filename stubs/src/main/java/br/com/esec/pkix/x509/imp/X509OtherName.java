// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.imp.X509OtherName, with the registry of typed
// otherName subclasses.
package br.com.esec.pkix.x509.imp;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;

import br.com.esec.pkix.x509.microsoft.UPN_OtherName;

/**
 * An otherName general name: type-id and value ([0] EXPLICIT). Registered subclasses need a constructor
 * (String oid, ASN1Encodable value).
 */
public class X509OtherName extends X509GeneralName {

	private static final Map<String, Class<? extends X509OtherName>> REGISTRY = new ConcurrentHashMap<>();

	static {
		REGISTRY.put(UPN_OtherName.OID, UPN_OtherName.class);
	}

	private final String oid;
	private final ASN1Encodable value;

	/** Creates the otherName with a dotted type-id and its value. */
	public X509OtherName(String oid, ASN1Encodable value) {
		super(new GeneralName(GeneralName.otherName,
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(oid), new DERTaggedObject(true, 0, value) })));
		this.oid = oid;
		this.value = value;
	}

	/** Registers the class built for otherNames of the given type-id. */
	public static void registerOtherName(String oid, Class<? extends X509OtherName> cls) {
		REGISTRY.put(oid, cls);
	}

	/** Builds the registered subclass (or a plain X509OtherName) for an otherName general name. */
	static X509OtherName fromGeneralName(GeneralName name) {
		ASN1Sequence seq = ASN1Sequence.getInstance(name.getName());
		String type = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
		ASN1Encodable value = ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getExplicitBaseObject();
		Class<? extends X509OtherName> cls = REGISTRY.get(type);
		if (cls != null) {
			try {
				Constructor<? extends X509OtherName> ctor = cls.getDeclaredConstructor(String.class, ASN1Encodable.class);
				ctor.setAccessible(true);
				return ctor.newInstance(type, value);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create otherName " + cls.getName(), e);
			}
		}
		return new X509OtherName(type, value);
	}

	/** Dotted type-id. */
	public String getOid() {
		return oid;
	}

	/** The value as text: string types as they are, OCTET STRING read as ISO-8859-1; null otherwise. */
	public String getText() {
		if (value instanceof ASN1String) {
			return ((ASN1String) value).getString();
		}
		if (value instanceof ASN1OctetString) {
			return new String(((ASN1OctetString) value).getOctets(), StandardCharsets.ISO_8859_1);
		}
		return null;
	}
}
