package br.com.selranix.certisigner.xades4j.custom.production;

import br.com.selranix.certisigner.xades4j.custom.properties.RevocationValuesProperty;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.PropertyDataObject;
import xades4j.properties.data.RevocationValuesData;

/**
 * Generates the standard RevocationValues data: the encoding of each CRL.
 */
public class DataGenRevocationValues implements PropertyDataObjectGenerator<RevocationValuesProperty> {

	@Override
	public PropertyDataObject generatePropertyData(RevocationValuesProperty prop, PropertiesDataGenerationContext ctx)
			throws PropertyDataGenerationException {
		RevocationValuesData data = new RevocationValuesData();
		try {
			// CRLs are encoded in the order the property returns them. No CRLs gives empty data.
			for (X509CRL crl : prop.getCrls()) {
				data.addData(crl.getEncoded());
			}
		} catch (CRLException ex) {
			// The first CRL that fails to encode aborts the property, so nothing partial is
			// returned.
			throw new PropertyDataGenerationException(prop, "cannot get encoded CRL", ex);
		}
		return data;
	}
}
