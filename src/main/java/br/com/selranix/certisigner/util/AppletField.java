package br.com.selranix.certisigner.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides all the attributes that could be used to show data
 * within the html page interface.
 *
 */
public class AppletField {
	private static Logger logger = LoggerFactory.getLogger( AppletField.class );

	/**
	 * Output field holding the content data.
	 *
	 */
	public static final String CONTENT_DATA = "contentData";

	/**
	 * Contains the signed structure.
	 *
	 */
	public static final String SIGNED_DATA = "signedData";

	/**
	 * fields values for signed data.
	 */
	public static final String APPLET_SIGNATURES = "appletSignatures";

	/**
	 * boolean
	 */
	public static final String IS_ATTACHED = "attached";

	/**
	 * Name of the signed file
	 */
	public static final String FILE_NAME = "fName";

	/**
	 * SigningTime
	 */
	public static final String SIGNING_TIME = "dtSign";

	/**
	 * MessageDigest
	 */
	public static final String FILE_HASH = "fHash";

	/**
	 * Certificate used to signed
	 */
	public static final String CERTIFICATE = "cert";

	/**
	 * Signed attributtes
	 */
	public static final String SIGNED_ATTRS = "signAttrs";

	/**
	 * Contains the status for signature operation.
	 *
	 */
	public static final String SIGNATURE_STATUS = "signatureStatus";

	/**
	 * Contains the status for transmission operation.
	 *
	 */
	public static final String TRANSMISSION_STATUS = "transmissionStatus";

	/**
	 * Contains the result of transmission operation.
	 *
	 */
	public static final String TRANSMISSION_RETURN = "transmissionReturn";

	/**
	 * Description of an error raised within the Applet operation.
	 *
	 */
	public static final String ERROR_MESSAGE = "error";

	/**
	 * Indicates the Applet user login status.
	 *
	 */
	public static final String LOGIN_STATUS = "login";


	/**
	 * Logs the constructor call when trace is enabled.
	 */
	public AppletField(){
		// Nothing below runs unless trace logging is on, so a plain construction costs no
		// reflection.
		if(logger.isTraceEnabled()) {
			try {
				// The anonymous subclass is what lets reflection find the enclosing constructor;
				// any failure here is swallowed so tracing never stops construction.
				Utilities.printLogConstructor( logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes() );
			}
			catch(Exception e) {
				// tracing is best effort
			}
		}
	}

	/**
	 * The values of the possible states for important situations
	 */
	public enum Status {
		/**
		 * The constant names are lower case, so name() and toString() give "ok" and "error" as
		 * written.
		 */
		ok, error
	}
}
