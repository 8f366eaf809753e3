package br.com.selranix.certisigner.xades4j.custom.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.providers.CannotBuildCertificationPathException;
import xades4j.providers.CannotSelectCertificateException;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;
import xades4j.verification.UnexpectedJCAException;

/**
 * PKIX certificate validation like xades4j's PKIXCertificateValidationProvider, but the path and the CRLs
 * are checked at the date given to the constructor (the signing date) instead of the date xades4j passes.
 */
public class CustomPKIXCertificateValidationProvider implements CertificateValidationProvider {

	private static Logger logger = LoggerFactory.getLogger(CustomPKIXCertificateValidationProvider.class);

	/**
	 * The PKIX limit on non-self-issued intermediate certificates between the anchor and the
	 * target.
	 */
	private static final int DEFAULT_MAX_PATH_LENGTH = 6;

	private final KeyStore trustAnchors;

	private final boolean revocationEnabled;

	private final Date validationDate;

	private final CertStore[] intermCertsAndCrls;

	private final CertPathBuilder certPathBuilder;

	/**
	 * @param trustAnchors trusted root certificates
	 * @param revocationEnabled whether CRLs are checked
	 * @param validationDate date at which the path is validated; null uses the date xades4j passes
	 * @param intermCertsAndCrls intermediate certificates and CRLs
	 */
	public CustomPKIXCertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled,
			Date validationDate, CertStore... intermCertsAndCrls) throws NoSuchAlgorithmException {
		// A null KeyStore is rejected here rather than at the first validate call.
		if (trustAnchors == null)
			throw new NullPointerException("Trust anchors cannot be null");
		this.trustAnchors = trustAnchors;
		this.revocationEnabled = revocationEnabled;
		this.validationDate = validationDate;
		this.intermCertsAndCrls = intermCertsAndCrls;
		// A missing PKIX provider surfaces as NoSuchAlgorithmException here, at construction, not
		// during validation.
		this.certPathBuilder = CertPathBuilder.getInstance("PKIX");
	}

	@Override
	public ValidationData validate(X509CertSelector certSelector, Date validationDate,
			Collection<X509Certificate> otherCerts) throws CertificateValidationException, UnexpectedJCAException {
		// The constructor's date wins. The date passed in is used only when the constructor got
		// null.
		Date date = this.validationDate != null ? this.validationDate : validationDate;
		logger.debug("Validating certificate path at {}", date);

		PKIXBuilderParameters builderParams;
		try {
			builderParams = new PKIXBuilderParameters(trustAnchors, certSelector);
		} catch (KeyStoreException ex) {
			throw new CannotBuildCertificationPathException(certSelector, "Trust anchors KeyStore is not initialized",
					ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new CannotBuildCertificationPathException(certSelector,
					"Trust anchors KeyStore has no trusted certificate entries", ex);
		}

		PKIXCertPathBuilderResult builderRes;
		try {
			// Certificates the caller supplies are offered to the builder alongside the configured
			// stores.
			if (otherCerts != null) {
				builderParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
						otherCerts)));
			}
			for (CertStore certStore : intermCertsAndCrls) {
				builderParams.addCertStore(certStore);
			}
			builderParams.setRevocationEnabled(revocationEnabled);
			builderParams.setMaxPathLength(DEFAULT_MAX_PATH_LENGTH);
			// Path validity and revocation are judged at this date, not the current time.
			builderParams.setDate(date);
			builderRes = (PKIXCertPathBuilderResult) certPathBuilder.build(builderParams);
		} catch (CertPathBuilderException ex) {
			throw new CannotBuildCertificationPathException(certSelector, ex.getMessage(), ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new CannotSelectCertificateException(certSelector, ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new UnexpectedJCAException("No provider for Collection CertStore", ex);
		}

		// The built path ends below the trust anchor; the anchor is added so the whole chain is returned
		List<X509Certificate> certPath = new ArrayList<X509Certificate>();
		for (java.security.cert.Certificate c : builderRes.getCertPath().getCertificates()) {
			certPath.add((X509Certificate) c);
		}
		certPath.add(builderRes.getTrustAnchor().getTrustedCert());

		// CRLs are gathered only when revocation checking is on. Otherwise only the path is
		// returned.
		if (revocationEnabled)
			return new ValidationData(certPath, getCRLsForCertPath(certPath, date));
		return new ValidationData(certPath);
	}

	/**
	 * CRLs of the path's issuers valid at the date, each checked against its issuer's key.
	 */
	private Collection<X509CRL> getCRLsForCertPath(List<X509Certificate> certPath, Date date)
			throws CertificateValidationException {
		Map<X500Principal, X509Certificate> issuersCerts = new HashMap<X500Principal, X509Certificate>();
		// Each certificate's issuer name maps to the next certificate, which issued it; the
		// anchor, last, has no entry of its own. Example: [leaf, CA, root] gives issuer(leaf)->CA
		// and issuer(CA)->root.
		for (int i = 0; i < certPath.size() - 1; i++) {
			issuersCerts.put(certPath.get(i).getIssuerX500Principal(), certPath.get(i + 1));
		}

		X509CRLSelector crlSelector = new X509CRLSelector();
		for (X500Principal issuer : issuersCerts.keySet()) {
			crlSelector.addIssuer(issuer);
		}
		// Only CRLs whose validity period covers the date are selected.
		crlSelector.setDateAndTime(date);

		// A set, so a CRL found in more than one store is kept once. X509CRL equality compares
		// encodings.
		Set<X509CRL> crls = new HashSet<X509CRL>();
		try {
			// Only the configured stores are searched for CRLs, not the caller's certificates.
			for (CertStore certStore : intermCertsAndCrls) {
				for (java.security.cert.CRL crl : certStore.getCRLs(crlSelector)) {
					crls.add((X509CRL) crl);
				}
			}
		} catch (CertStoreException ex) {
			throw new CertificateValidationException(null, "Cannot get CRLs", ex);
		}

		for (X509CRL crl : crls) {
			try {
				// The selector limits CRLs to path issuers, so the lookup finds an issuer
				// certificate. Any failure rejects the entire validation, not just that CRL.
				crl.verify(issuersCerts.get(crl.getIssuerX500Principal()).getPublicKey());
			} catch (Exception ex) {
				throw new CertificateValidationException(null, "Invalid CRL signature from "
						+ crl.getIssuerX500Principal().getName(), ex);
			}
		}
		return crls;
	}
}
