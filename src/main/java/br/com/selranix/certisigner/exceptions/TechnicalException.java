/*
 * Carries the same step identifiers, reason and cause as a SignerException, under a distinct type.
 * Its constructor is package-private, so instances come from this package, such as through
 * SignerException.getTechnicalException.
 */
package br.com.selranix.certisigner.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Technical form of a SignerException.
 * 
 * 
 */
public final class TechnicalException extends SignerException {
	private static final long serialVersionUID = -7173291489038102074L;
	private static Logger logger = LoggerFactory
			.getLogger(TechnicalException.class);

	/**
	 * @param idProcess
	 * @param idTry
	 * @param idCatch
	 * @param dsReturn
	 * @param cause
	 */
	TechnicalException(Integer idProcess, Integer idTry, Integer idCatch,
			String dsReturn, Throwable cause) {
		// The Integer arguments are unboxed to int here, so a null identifier throws
		// NullPointerException before any logging.
		super(idProcess, idTry, idCatch, dsReturn, cause);

		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(
						logger, new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (java.lang.SecurityException e) {
			} catch (Exception e) {
			}
	}

}
