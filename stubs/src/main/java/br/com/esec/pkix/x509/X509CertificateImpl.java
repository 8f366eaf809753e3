// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.X509CertificateImpl: an X.509 certificate that
// delegates every JCA method to the JDK's parsed certificate and adds the SDK's typed name/extension access.
package br.com.esec.pkix.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** An X.509 certificate (DER or PEM input). */
public class X509CertificateImpl extends X509Certificate {

	private static final long serialVersionUID = 1L;

	/** The JDK's own parser, so that a provider registered for X.509 (J128) is never re-entered. */
	static final Provider SUN = Security.getProvider("SUN");

	private final X509Certificate cert;
	private final X509Principal subject;
	private final X509Principal issuer;

	/** Parses a DER or PEM certificate. */
	public X509CertificateImpl(byte[] encoded) throws X509Exception {
		if (encoded == null || encoded.length == 0) {
			throw new X509Exception("Error decoding certificate: no data");
		}
		try {
			Certificate c = CertificateFactory.getInstance("X.509", SUN).generateCertificate(new ByteArrayInputStream(encoded));
			if (!(c instanceof X509Certificate)) {
				throw new X509Exception("Error decoding certificate: not an X.509 certificate");
			}
			this.cert = (X509Certificate) c;
		} catch (CertificateException | RuntimeException e) {
			throw new X509Exception("Error decoding certificate: " + e.getMessage(), e);
		}
		this.subject = new X509Principal(cert.getSubjectX500Principal());
		this.issuer = new X509Principal(cert.getIssuerX500Principal());
	}

	/** The certificate as an X509CertificateImpl (itself when it already is one). */
	public static X509CertificateImpl valueOf(Certificate certificate) {
		if (certificate instanceof X509CertificateImpl) {
			return (X509CertificateImpl) certificate;
		}
		try {
			return new X509CertificateImpl(certificate.getEncoded());
		} catch (X509Exception | CertificateEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The subject name. */
	public X509Principal getSubject() {
		return subject;
	}

	/** The issuer name. */
	public X509Principal getIssuer() {
		return issuer;
	}

	/** The certificate's extensions. */
	public X509Extensions getExtensions() {
		return new X509Extensions(this);
	}

	/** Whether subject equals issuer and the certificate verifies with its own key. */
	public boolean isSelfSign() {
		return isIssuedBy(this);
	}

	/** Whether this certificate names ca as issuer and verifies with ca's key. */
	public boolean isIssuedBy(X509CertificateImpl ca) {
		if (!issuer.equals(ca.getSubject())) {
			return false;
		}
		try {
			cert.verify(ca.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public X509Principal getIssuerDN() {
		return issuer;
	}

	@Override
	public X509Principal getSubjectDN() {
		return subject;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return cert.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return cert.getSubjectAlternativeNames();
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return cert.getIssuerAlternativeNames();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public void verify(PublicKey key, Provider sigProvider)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	@Override
	public String toString() {
		return cert.toString();
	}
}
