// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.AlgorithmMap: OID to JCA algorithm names.
package br.com.esec.pkix.x509;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps signature/digest OIDs to JCA names and signature names to their digest. */
public class AlgorithmMap {

	private static final AlgorithmMap INSTANCE = new AlgorithmMap();

	private final Map<String, String> names = new HashMap<>();
	private final Map<String, String> digests = new HashMap<>();

	private AlgorithmMap() {
		sig("1.2.840.113549.1.1.4", "MD5withRSA", "MD5");
		sig("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA-1");
		sig("1.2.840.113549.1.1.14", "SHA224withRSA", "SHA-224");
		sig("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA-256");
		sig("1.2.840.113549.1.1.12", "SHA384withRSA", "SHA-384");
		sig("1.2.840.113549.1.1.13", "SHA512withRSA", "SHA-512");
		sig("1.2.840.10045.4.1", "SHA1withECDSA", "SHA-1");
		sig("1.2.840.10045.4.3.1", "SHA224withECDSA", "SHA-224");
		sig("1.2.840.10045.4.3.2", "SHA256withECDSA", "SHA-256");
		sig("1.2.840.10045.4.3.3", "SHA384withECDSA", "SHA-384");
		sig("1.2.840.10045.4.3.4", "SHA512withECDSA", "SHA-512");
		sig("1.2.840.10040.4.3", "SHA1withDSA", "SHA-1");
		sig("2.16.840.1.101.3.4.3.2", "SHA256withDSA", "SHA-256");
		names.put("1.3.14.3.2.26", "SHA-1");
		names.put("2.16.840.1.101.3.4.2.1", "SHA-256");
		names.put("2.16.840.1.101.3.4.2.2", "SHA-384");
		names.put("2.16.840.1.101.3.4.2.3", "SHA-512");
		names.put("2.16.840.1.101.3.4.2.4", "SHA-224");
		names.put("1.2.840.113549.2.5", "MD5");
		names.put("1.2.840.113549.1.1.1", "RSA");
	}

	private void sig(String oid, String name, String digest) {
		names.put(oid, name);
		digests.put(name.toUpperCase(Locale.ROOT), digest);
	}

	/** The single instance. */
	public static AlgorithmMap getInstance() {
		return INSTANCE;
	}

	/** JCA name of a signature, digest or key algorithm OID, or null when unknown. */
	public String getAlgorithm(String oid) {
		return oid == null ? null : names.get(oid);
	}

	/** JCA digest name of a signature algorithm name (any case), or null when unknown. */
	public String getMessageDigestAlgorithm(String signatureAlgorithm) {
		return signatureAlgorithm == null ? null : digests.get(signatureAlgorithm.toUpperCase(Locale.ROOT));
	}
}
