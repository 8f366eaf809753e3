// Stand-in for the e-Sec SDK class br.com.esec.j128.J128CertificateFactorySpi (the SDK itself can't be had).
package br.com.esec.j128;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;

/**
 * The X.509 certificate factory of J128: parses with BouncyCastle (DER or PEM) and returns
 * {@link X509CertificateImpl} and {@link X509CRLImpl}.
 */
public class J128CertificateFactorySpi extends CertificateFactorySpi {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private static CertificateFactory parser() throws CertificateException {
		return CertificateFactory.getInstance("X.509", BC);
	}

	@Override
	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return toImpl(parser().generateCertificate(in));
	}

	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
		List<Certificate> list = new ArrayList<>();
		for (Certificate cert : parser().generateCertificates(in)) {
			list.add(toImpl(cert));
		}
		return list;
	}

	@Override
	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		try {
			return toImpl((java.security.cert.X509CRL) parser().generateCRL(in));
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}

	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
		try {
			List<CRL> list = new ArrayList<>();
			for (CRL crl : parser().generateCRLs(in)) {
				list.add(toImpl((java.security.cert.X509CRL) crl));
			}
			return list;
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}

	private static X509CertificateImpl toImpl(Certificate cert) throws CertificateException {
		if (cert == null) {
			return null;
		}
		try {
			return new X509CertificateImpl(cert.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e.getMessage(), e);
		}
	}

	private static X509CRLImpl toImpl(java.security.cert.X509CRL crl) throws CRLException {
		if (crl == null) {
			return null;
		}
		try {
			return new X509CRLImpl(crl.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}
}
