// Stand-in for the e-Sec SDK class br.com.esec.j128.J128 (the SDK itself can't be had).
package br.com.esec.j128;

import java.security.Provider;

/**
 * A provider named "J128" whose services are BouncyCastle's implementations, plus an X.509
 * certificate factory that gives the SDK's certificate and CRL types.
 */
public final class J128 extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String BC = "org.bouncycastle.jcajce.provider.";
	private static final String RSA_SIG = BC + "asymmetric.rsa.DigestSignatureSpi$";

	public J128() {
		super("J128", "1.0", "J128 stand-in over BouncyCastle");
		signature("SHA1withRSA", "SHA1", "1.2.840.113549.1.1.5");
		signature("SHA224withRSA", "SHA224", "1.2.840.113549.1.1.14");
		signature("SHA256withRSA", "SHA256", "1.2.840.113549.1.1.11");
		signature("SHA384withRSA", "SHA384", "1.2.840.113549.1.1.12");
		signature("SHA512withRSA", "SHA512", "1.2.840.113549.1.1.13");
		signature("MD5withRSA", "MD5", "1.2.840.113549.1.1.4");
		put("Signature.NONEwithRSA", RSA_SIG + "noneRSA");

		put("Cipher.RSA", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "RSA");
		put("Cipher.AES", BC + "symmetric.AES$ECB");
		put("Cipher.DESede", BC + "symmetric.DESede$ECB");
		put("KeyGenerator.AES", BC + "symmetric.AES$KeyGen");
		put("KeyGenerator.DESede", BC + "symmetric.DESede$KeyGenerator");

		digest("SHA-1", "SHA1", "SHA1", "SHA", "1.3.14.3.2.26");
		digest("SHA-224", "SHA224", "SHA224", "2.16.840.1.101.3.4.2.4");
		digest("SHA-256", "SHA256", "SHA256", "2.16.840.1.101.3.4.2.1");
		digest("SHA-384", "SHA384", "SHA384", "2.16.840.1.101.3.4.2.2");
		digest("SHA-512", "SHA512", "SHA512", "2.16.840.1.101.3.4.2.3");
		digest("MD5", "MD5", "1.2.840.113549.2.5");

		put("KeyFactory.RSA", BC + "asymmetric.rsa.KeyFactorySpi");
		put("CertificateFactory.X.509", J128CertificateFactorySpi.class.getName());
		put("Alg.Alias.CertificateFactory.X509", "X.509");
	}

	/** Registers an RSA signature, with its OID as an alias. */
	private void signature(String name, String bcClass, String oid) {
		put("Signature." + name, RSA_SIG + bcClass);
		put("Alg.Alias.Signature." + oid, name);
		put("Alg.Alias.Signature.OID." + oid, name);
	}

	/** Registers a digest and its aliases. */
	private void digest(String name, String bcClass, String... aliases) {
		put("MessageDigest." + name, BC + "digest." + bcClass + "$Digest");
		for (String alias : aliases) {
			put("Alg.Alias.MessageDigest." + alias, name);
		}
	}
}
