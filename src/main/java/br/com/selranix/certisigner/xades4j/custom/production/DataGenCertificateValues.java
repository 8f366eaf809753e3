package br.com.selranix.certisigner.xades4j.custom.production;

import br.com.selranix.certisigner.xades4j.custom.properties.CertificateValuesProperty;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.CertificateValuesData;
import xades4j.properties.data.PropertyDataObject;

/**
 * Generates the standard CertificateValues data: the encoding of each certificate.
 */
public class DataGenCertificateValues implements PropertyDataObjectGenerator<CertificateValuesProperty> {

	@Override
	public PropertyDataObject generatePropertyData(CertificateValuesProperty prop, PropertiesDataGenerationContext ctx)
			throws PropertyDataGenerationException {
		CertificateValuesData data = new CertificateValuesData();
		try {
			// Certificates are encoded in the order the property returns them. An empty list
			// yields empty data, not an error.
			for (X509Certificate cert : prop.getCertificates()) {
				data.addData(cert.getEncoded());
			}
		} catch (CertificateEncodingException ex) {
			// The first certificate that cannot be encoded aborts the whole property, so partial
			// data is never returned.
			throw new PropertyDataGenerationException(prop, "cannot get encoded certificate", ex);
		}
		return data;
	}
}
