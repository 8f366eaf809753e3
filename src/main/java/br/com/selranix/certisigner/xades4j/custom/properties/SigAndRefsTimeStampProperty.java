package br.com.selranix.certisigner.xades4j.custom.properties;

import br.com.selranix.certisigner.util.Utilities;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.OtherUnsignedSignatureProperty;

/**
 * This class represents the unsigned property SigAndRefsTimeStamp.
 * 
 */
public final class SigAndRefsTimeStampProperty extends
		OtherUnsignedSignatureProperty {

	// Logger instance
	private static Logger logger = LoggerFactory
			.getLogger(SigAndRefsTimeStampProperty.class);

	/**
	 * Property name.
	 */
	public static final String PROP_NAME = "SigAndRefsTimeStamp";

	// Time of the time-stamp.
	private Date time;

	/**
	 * Returns the generation time of the time-stamp.
	 * 
	 * @return the generation time.
	 */
	public final Date getTime() {
		// Stays null until setTime is called, because the constructor never sets it.
		return this.time;
	}

	/**
	 * Sets the generation time of the time-stamp.
	 * 
	 * @param time
	 *            the generation time.
	 */
	public final void setTime(Date time) {
		this.time = time;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getName() {
		return PROP_NAME;
	}

	/**
	 * Creates a new instance SigAndRefsTimeStamp.
	 */
	public SigAndRefsTimeStampProperty() {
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
	}
}
