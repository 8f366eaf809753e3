/*
 * Maps Bouncy Castle digest algorithm object identifiers to short upper-case names and back, for
 * MD5, SHA1, SHA224, SHA256, SHA384 and SHA512. Both maps are filled once in the static
 * initializer and are only read afterwards by the two lookup methods.
 */
package br.com.selranix.certisigner.timestamp;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

final class DigestOids {
    private static final Map<ASN1ObjectIdentifier, String> oidToName = new HashMap<ASN1ObjectIdentifier, String>();
    private static final Map<String, ASN1ObjectIdentifier> nameToOid = new HashMap<String, ASN1ObjectIdentifier>();

    static {
        oidToName.put(PKCSObjectIdentifiers.md5, "MD5");
        oidToName.put(OIWObjectIdentifiers.idSHA1, "SHA1");
        oidToName.put(NISTObjectIdentifiers.id_sha224, "SHA224");
        oidToName.put(NISTObjectIdentifiers.id_sha256, "SHA256");
        oidToName.put(NISTObjectIdentifiers.id_sha384, "SHA384");
        oidToName.put(NISTObjectIdentifiers.id_sha512, "SHA512");

        nameToOid.put("MD5", PKCSObjectIdentifiers.md5);
        nameToOid.put("SHA1", OIWObjectIdentifiers.idSHA1);
        nameToOid.put("SHA224", NISTObjectIdentifiers.id_sha224);
        nameToOid.put("SHA256", NISTObjectIdentifiers.id_sha256);
        nameToOid.put("SHA384", NISTObjectIdentifiers.id_sha384);
        nameToOid.put("SHA512", NISTObjectIdentifiers.id_sha512);
    }

    /**
     * An identifier that is not mapped falls back to its dotted-number string, so a non-null oid
     * never yields null.
     */
    static String nameOf(ASN1ObjectIdentifier oid) {
        String name = oidToName.get(oid);
        return (name == null) ? oid.toString() : name;
    }

    /**
     * The lookup is exact, so an unknown name or a different spelling such as "sha256" or
     * "SHA-256" returns null.
     */
    static ASN1ObjectIdentifier oidOf(String name) {
        return nameToOid.get(name);
    }
}
