package br.com.selranix.certisigner.xades4j.custom.properties;

import br.com.selranix.certisigner.util.Utilities;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.OtherUnsignedSignatureProperty;

/**
 * This class represents the unsigned property ArchiveTimeStamp v1.4.1.
 * 
 */
public final class ArchiveTimeStampProperty extends OtherUnsignedSignatureProperty {

	// Logger instance
	private static Logger logger = LoggerFactory
			.getLogger(ArchiveTimeStampProperty.class);

	/**
	 * Property name.
	 */
	public static final String PROP_NAME = "xadesv141:ArchiveTimeStamp";

	// Time of the time-stamp.
	private Date time;

	/**
	 * Set only by the three-argument constructor; after the no-argument constructor all three stay
	 * null. They are stored as given, not copied, so later changes by the caller show through the
	 * getters.
	 */
	private Collection<X509Certificate> allCertificates;
	private Collection<X509Certificate> caCertificates;
	private Collection<X509CRL> crls;

	/**
	 * Returns the generation time of the time-stamp.
	 * 
	 * @return the generation time.
	 */
	public final Date getTime() {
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
		// Unlike the other custom properties, this name carries the xadesv141 prefix.
		return PROP_NAME;
	}

	/**
	 * Creates a new instance ArchiveTimeStamp.
	 */
	public ArchiveTimeStampProperty() {
		
		// The reflection through an anonymous class runs only when tracing is on. Any failure is
		// swallowed so logging never stops construction.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}
		
	}

	/**
	 * Creates a new ArchiveTimeStamp instance with the certificates and the
	 * CRLs.
	 * 
	 * @param allCertificates
	 * @param caCertificates
	 * @param crls
	 * @throws NullPointerException
	 */
	public ArchiveTimeStampProperty(Collection<X509Certificate> allCertificates, 
									Collection<X509Certificate> caCertificates, 
									Collection<X509CRL> crls){
		
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}
		
		// Only null is rejected; empty collections are accepted. Each null throws the same bare
		// NullPointerException.
		if(crls == null)
			throw new NullPointerException();
		if(allCertificates == null)
			throw new NullPointerException();
		if(caCertificates == null)
			throw new NullPointerException();
		
		this.crls = crls;
		this.allCertificates = allCertificates;
		this.caCertificates = caCertificates;
	}

	public final Collection<X509Certificate> getAllCertificates() {
		return this.allCertificates;
	}

	public final Collection<X509Certificate> getCaCertificates() {
		return this.caCertificates;
	}

	public final Collection<X509CRL> getCrls() {
		return this.crls;
	}

}
