package br.com.selranix.certisigner.xades4j.custom.production;

import br.com.selranix.certisigner.xades4j.custom.properties.CompleteRevocationRefsProperty;

import com.google.inject.Inject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.GregorianCalendar;

import xades4j.UnsupportedAlgorithmException;
import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.CRLRef;
import xades4j.properties.data.CompleteRevocationRefsData;
import xades4j.properties.data.PropertyDataObject;
import xades4j.providers.AlgorithmsProviderEx;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.X500NameStyleProvider;
import xades4j.utils.CrlExtensionsUtils;

/**
 * Generates the standard CompleteRevocationRefs data: one reference (issuer, number, issue time, digest) per
 * CRL.
 */
public class DataGenCompleteRevocRefs implements PropertyDataObjectGenerator<CompleteRevocationRefsProperty> {

	private final AlgorithmsProviderEx algorithmsProvider;

	private final MessageDigestEngineProvider messageDigestProvider;

	private final X500NameStyleProvider x500NameStyleProvider;

	@Inject
	public DataGenCompleteRevocRefs(AlgorithmsProviderEx algorithmsProvider,
			MessageDigestEngineProvider messageDigestProvider, X500NameStyleProvider x500NameStyleProvider) {
		this.algorithmsProvider = algorithmsProvider;
		this.messageDigestProvider = messageDigestProvider;
		this.x500NameStyleProvider = x500NameStyleProvider;
	}

	@Override
	public PropertyDataObject generatePropertyData(CompleteRevocationRefsProperty prop,
			PropertiesDataGenerationContext ctx) throws PropertyDataGenerationException {
		CompleteRevocationRefsData data = new CompleteRevocationRefsData();
		try {
			// Every CRL is digested with the same algorithm and engine, both obtained before the
			// loop. digest() resets the engine between CRLs.
			String digestAlgUri = algorithmsProvider.getDigestAlgorithmForReferenceProperties();
			MessageDigest messageDigest = messageDigestProvider.getEngine(digestAlgUri);
			for (X509CRL crl : prop.getCrls()) {
				// Each ref gets its own calendar, set from the CRL's thisUpdate, as its issue
				// time.
				GregorianCalendar issueTime = new GregorianCalendar();
				issueTime.setTime(crl.getThisUpdate());
				// The CRL number comes from the CRL's extension. A parse failure there surfaces as
				// the IOException caught below and aborts the whole property.
				data.addCRLRef(new CRLRef(x500NameStyleProvider.toString(crl.getIssuerX500Principal()),
						CrlExtensionsUtils.getCrlNumber(crl), digestAlgUri, messageDigest.digest(crl.getEncoded()),
						issueTime));
			}
		} catch (UnsupportedAlgorithmException ex) {
			throw new PropertyDataGenerationException(prop, ex.getMessage(), ex);
		} catch (CRLException ex) {
			throw new PropertyDataGenerationException(prop, "cannot get encoded CRL", ex);
		} catch (IOException ex) {
			throw new PropertyDataGenerationException(prop, "cannot parse CRL number extension", ex);
		}
		return data;
	}
}
