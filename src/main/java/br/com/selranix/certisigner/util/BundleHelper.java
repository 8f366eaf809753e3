package br.com.selranix.certisigner.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for retrieving values from the corresponding
 * bundle that were configured in file certisigner.properties or
 * in that resource bundle inside the package.
 *
 * This file involves internationalization
 */
public final class BundleHelper {
	private static Logger logger = LoggerFactory.getLogger( BundleHelper.class );

	private ResourceBundle bundle;
	private static BundleHelper instance;

	/**
	 * Retrives an instance of bundler helper using the default sytem locale.
	 *
	 * @return singleton of BundleHelper
	 */
	public static BundleHelper getInstance(){
		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object(){}.getClass().getEnclosingMethod() );
		}

		// The check and the assignment are not synchronized, so two threads arriving together may
		// each build an instance.
		if(instance == null)
			instance = new BundleHelper();

		return instance;
	}

	/**
	 * Retrives an instance of bundler helper using a specific locale.
	 *
	 * @param  locale - a locale to be used when the instance is created
	 * @return singleton of BundleHelper
	 */
	public static BundleHelper getInstance(Locale locale) {
		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object(){}.getClass().getEnclosingMethod() );
		}

		// Passing renew as false means an existing instance is returned unchanged, even when it
		// was built for another locale.
		return getInstance( locale, false );
	}

	/**
	 * Retrives an instance of bundler helper using any locale.
	 *
	 * @param  locale    - a locale to be used
	 * @param  renew     - used to renew the instance
	 *
	 * @return singleton of BundleHelper
	 */
	public static BundleHelper getInstance(Locale locale, boolean renew) {
		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object(){}.getClass().getEnclosingMethod() );
		}

		// A true renew always replaces the shared instance, so earlier callers holding the old one
		// keep its old bundle.
		if(instance == null || renew)
			instance = new BundleHelper(locale);

		return instance;
	}

	private BundleHelper() {
		// The delegated constructor runs first, so the bundle is already loaded before this
		// constructor traces.
		this( Locale.getDefault() );
		if(logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor( logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes() );
			}
			catch(Exception e) {
				// tracing is best effort
			}
		}
	}

	private BundleHelper(Locale locale) {
		if(logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor( logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes() );
			} catch (Exception e) {
				// tracing is best effort
			}
		}

		try {
			// A "certisigner" bundle on the classpath root wins; the packaged bundle is tried only
			// when the root one is missing, and if both are missing the exception reaches the
			// caller.
			bundle = ResourceBundle.getBundle( "certisigner", locale );
		} catch ( MissingResourceException e ) {
			bundle = ResourceBundle.getBundle( "br.com.selranix.certisigner.util.certisigner", locale );
		}
	}

	/**
	 * Retrives a message from a properties file using a given key and the
	 * current locale; the key itself is returned when no value is found.
	 *
	 * @param  key    - the key of the value to be retrieved
	 * @return String - the corresponding value to the key informed
	 */
	public final String getText(String key) {
		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object(){}.getClass().getEnclosingMethod() );
		}

		// Starting from the key means a missing entry, or a null key, yields the key itself
		// instead of an exception.
		String ret = key;
		try {
			ret = bundle.getString( key );
		} catch ( Exception e ) {
			logger.debug( e.getMessage() );
		}

		return ret;
	}

	/**
	 * Get the id associated with any exception that could
	 * happen during execution. The default id is always returned;
	 * a warning is logged when the key cannot be read from the bundle.
	 *
	 * @param  key - the key to be looked up
	 * @return Integer - the default message id
	 */
	public final Integer getId(String key) {
		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object(){}.getClass().getEnclosingMethod() );
		}

		// The bundle value is read only to detect a missing key; 9997 is returned whatever it
		// holds.
		Integer ret = 9997;
		try {
			bundle.getString( key );
		} catch ( Exception e ) {
			logger.warn( e.getMessage() );
		}
		return ret;
	}
}
