package br.com.selranix.certisigner.xades4j.custom.production;

import br.com.selranix.certisigner.xades4j.custom.properties.CompleteCertificateRefsProperty;

import com.google.inject.Inject;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import xades4j.UnsupportedAlgorithmException;
import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.CertRef;
import xades4j.properties.data.CompleteCertificateRefsData;
import xades4j.properties.data.PropertyDataObject;
import xades4j.providers.AlgorithmsProviderEx;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.X500NameStyleProvider;

/**
 * Generates the standard CompleteCertificateRefs data: one reference (issuer, serial, digest) per certificate.
 */
public class DataGenCompleteCertRefs implements PropertyDataObjectGenerator<CompleteCertificateRefsProperty> {

	private final AlgorithmsProviderEx algorithmsProvider;

	private final MessageDigestEngineProvider messageDigestProvider;

	private final X500NameStyleProvider x500NameStyleProvider;

	@Inject
	public DataGenCompleteCertRefs(AlgorithmsProviderEx algorithmsProvider,
			MessageDigestEngineProvider messageDigestProvider, X500NameStyleProvider x500NameStyleProvider) {
		this.algorithmsProvider = algorithmsProvider;
		this.messageDigestProvider = messageDigestProvider;
		this.x500NameStyleProvider = x500NameStyleProvider;
	}

	@Override
	public PropertyDataObject generatePropertyData(CompleteCertificateRefsProperty prop,
			PropertiesDataGenerationContext ctx) throws PropertyDataGenerationException {
		CompleteCertificateRefsData data = new CompleteCertificateRefsData();
		try {
			// One digest algorithm, from the reference-properties setting, serves every
			// certificate, so all refs carry the same URI.
			String digestAlgUri = algorithmsProvider.getDigestAlgorithmForReferenceProperties();
			// The engine is fetched once, before the loop, so an unsupported URI fails before any
			// certificate is read. Each digest() call resets the engine, so no state carries over
			// between certificates.
			MessageDigest messageDigest = messageDigestProvider.getEngine(digestAlgUri);
			for (X509Certificate cert : prop.getCertificates()) {
				// The issuer string follows the injected name style, not the certificate's own
				// encoding of the name. Ref order follows the property's certificate order.
				data.addCertRef(new CertRef(x500NameStyleProvider.toString(cert.getIssuerX500Principal()), cert
						.getSerialNumber(), digestAlgUri, messageDigest.digest(cert.getEncoded())));
			}
		} catch (UnsupportedAlgorithmException ex) {
			throw new PropertyDataGenerationException(prop, ex.getMessage(), ex);
		} catch (CertificateEncodingException ex) {
			throw new PropertyDataGenerationException(prop, "cannot get encoded certificate", ex);
		}
		return data;
	}
}
