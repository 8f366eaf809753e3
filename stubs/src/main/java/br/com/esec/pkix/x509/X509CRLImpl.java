// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.X509CRLImpl: an X.509 CRL that delegates every JCA
// method to the JDK's parsed CRL and adds the CRL number.
package br.com.esec.pkix.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;

/** An X.509 CRL (DER or PEM input). */
public class X509CRLImpl extends X509CRL {

	private final X509CRL crl;
	private final X509Principal issuer;

	/** Parses a DER or PEM CRL. */
	public X509CRLImpl(byte[] encoded) throws CRLException {
		if (encoded == null || encoded.length == 0) {
			throw new CRLException("Error decoding CRL: no data");
		}
		try {
			CRL c = CertificateFactory.getInstance("X.509", X509CertificateImpl.SUN).generateCRL(new ByteArrayInputStream(encoded));
			if (!(c instanceof X509CRL)) {
				throw new CRLException("Error decoding CRL: not an X.509 CRL");
			}
			this.crl = (X509CRL) c;
		} catch (CertificateException | RuntimeException e) {
			throw new CRLException("Error decoding CRL: " + e.getMessage(), e);
		}
		this.issuer = new X509Principal(crl.getIssuerX500Principal());
	}

	/** The CRL number extension (2.5.29.20), or null when absent. */
	public BigInteger getCRLNumber() {
		byte[] ext = crl.getExtensionValue(Extension.cRLNumber.getId());
		if (ext == null) {
			return null;
		}
		return ASN1Integer.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getValue();
	}

	@Override
	public boolean isRevoked(Certificate cert) {
		return crl.isRevoked(cert);
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		crl.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key, sigProvider);
	}

	@Override
	public void verify(PublicKey key, Provider sigProvider)
			throws CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		crl.verify(key, sigProvider);
	}

	@Override
	public int getVersion() {
		return crl.getVersion();
	}

	@Override
	public X509Principal getIssuerDN() {
		return issuer;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return crl.getIssuerX500Principal();
	}

	@Override
	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	@Override
	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return crl.getRevokedCertificate(serialNumber);
	}

	@Override
	public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
		return crl.getRevokedCertificate(certificate);
	}

	@Override
	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return crl.getRevokedCertificates();
	}

	@Override
	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	@Override
	public byte[] getSignature() {
		return crl.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}

	@Override
	public String toString() {
		return crl.toString();
	}
}
