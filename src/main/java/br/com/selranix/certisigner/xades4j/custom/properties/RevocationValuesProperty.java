package br.com.selranix.certisigner.xades4j.custom.properties;

import br.com.selranix.certisigner.util.Utilities;

import java.security.cert.X509CRL;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.OtherUnsignedSignatureProperty;

/**
 * This class represents the unsigned property RevocationValues.
 */
public class RevocationValuesProperty extends OtherUnsignedSignatureProperty {

	// Logger instance
	private static Logger logger = LoggerFactory
			.getLogger(RevocationValuesProperty.class);

	/**
	 * Name of the ETSI property.
	 */
	public static final String PROP_NAME = "RevocationValues";

	/**
	 * Kept by reference, not copied. It may be empty but is never null.
	 */
	private final Collection<X509CRL> crls;

	/**
	 * Creates a new instance of this property with the CRLs for the
	 * revocation values.
	 * 
	 * @param crls
	 * @throws NullPointerException
	 *             if {@code crls} is {@code null}
	 */
	public RevocationValuesProperty(Collection<X509CRL> crls) {

		// Trace-only reflection. Errors are ignored so that logging can never make construction
		// fail.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}

		// Rejected here so that getCrls never returns null.
		if (null == crls) {
			throw new NullPointerException();
		}
		this.crls = crls;
	}

	public Collection<X509CRL> getCrls() {
		return this.crls;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return PROP_NAME;
	}

}
