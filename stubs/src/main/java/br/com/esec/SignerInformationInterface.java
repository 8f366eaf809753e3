// Stand-in for the e-Sec SDK interface br.com.esec.SignerInformationInterface (the SDK itself can't be had).
package br.com.esec;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PrivateKey;

import br.com.esec.pkix.x509.AttributeList;

/** A signer of a PKCS#7 or CMS SignedData. */
public interface SignerInformationInterface {

	/** JCA digest name, e.g. "SHA-256". */
	void setMessageDigestAlgorithm(String algorithm);

	String getMessageDigestAlgorithm();

	/** Signature algorithm name, e.g. "SHA256withRSA". */
	void setEncryptionAlgorithm(String algorithm);

	String getEncryptionAlgorithm();

	/** The signing key; null when the signature is made outside. */
	void setPrivateKey(PrivateKey key);

	void setAuthenticatedAttributes(AttributeList attributes);

	AttributeList getAuthenticatedAttributes();

	void setUnauthenticatedAttributes(AttributeList attributes);

	AttributeList getUnauthenticatedAttributes();

	/** The signature value, null until signed. */
	byte[] getEncryptedDigest();

	void setEncryptedDigest(byte[] value);

	/** DER DigestInfo over the signed attributes, after they were built. */
	byte[] getDigestInfoBytes();

	BigInteger getSerialNumber();

	/** The issuer, an X509Principal. */
	Principal getIssuer();
}
