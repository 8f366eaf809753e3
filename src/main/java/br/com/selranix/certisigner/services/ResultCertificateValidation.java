package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.util.Utilities;

import java.lang.reflect.Constructor;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object to store results of a Certificate validation process.
 *
 */
public final class ResultCertificateValidation {
	/**
	 * The logger for output messages
	 */
	private static Logger logger = LoggerFactory.getLogger(ResultCertificateValidation.class);

	/**
	 * boolean value indicating (True or False) if the certificate is valid.
	 */
	private boolean ok;

	/**
	 * List of error codes returned from validators.
	 */
	private String[] errorCode;

	/**
	 * List of error descriptions returned from validators (usually a message for each error code).
	 */
	private String[] errorDescription;

	/**
	 * String representing OCSP validation status.
	 */
	private String statusOCSP;

	/**
	 * Date of OCSP status validation.
	 */
	private Date dateStatusOCSP;

	/**
	 * Object which stores informations about certificate.
	 *
	 * @see CertificateInformation
	 */
	private CertificateInformation certificateInformation;

	/**
	 * Constructor for ResultCertificateValidation. Initializes object
	 */
	public ResultCertificateValidation() {
		// A new result starts as valid with empty, non-null error arrays, so callers can read the
		// lengths without a null check until a setter replaces them.
		ok = true;
		errorCode = new String[0];
		errorDescription = new String[0];
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous subclass exists only to reach the enclosing constructor for trace
				// logging; any failure is swallowed so logging never blocks construction.
				final Constructor<?> constructor = new Object() {
				}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(logger, constructor.getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets validation result.
	 *
	 * @param ok
	 *            boolean stating if certificate is valid (true) or not (false).
	 */
	protected final void setRetorno(final boolean ok) {
		// The flag is stored independently of the error arrays; nothing here keeps it consistent
		// with them.
		this.ok = ok;
	}

	/**
	 * Sets a list with error codes.
	 *
	 * @param errorCode
	 *            List of error codes returned from validators.
	 */
	protected final void setErrorCode(final String[] errorCode) {
		// The array is stored by reference, not copied, and may be set to null, which would undo
		// the empty default.
		this.errorCode = errorCode;
	}

	/**
	 * Sets a list with error codes descriptions.
	 *
	 * @param errorDescription
	 *            List of error descriptions returned from validators.
	 */
	protected final void setErrorDescription(final String[] errorDescription) {
		// Expected to line up index by index with the error codes, but the lengths are not checked
		// against each other.
		this.errorDescription = errorDescription;
	}

	/**
	 * Sets a string representing OCSP validator return status.
	 *
	 * @param statusOCSP
	 *            String representing OCSP validator return status.
	 */
	protected final void setStatusOCSP(final String statusOCSP) {
		this.statusOCSP = statusOCSP;
	}

	/**
	 * Sets a date corresponding to time of OCSP validation process.
	 *
	 * @param dateStatusOCSP
	 *            Date corresponding to time of OCSP validation process.
	 */
	protected final void setDateStatusOCSP(final Date dateStatusOCSP) {
		this.dateStatusOCSP = dateStatusOCSP;
	}

	/**
	 * Returns a boolean value (true or false) stating if certificate was validated.
	 *
	 * @return a boolean value (true or false) stating if certificate was validated.
	 */
	public final boolean isOk() {
		return ok;
	}

	/**
	 * Returns a list with error codes.
	 *
	 * @return a list with error codes.
	 */
	public final String[] getErrorCode() {
		// Returns the stored array itself, so changes made by the caller are visible inside this
		// result.
		return errorCode;
	}

	/**
	 * Returns a list with error codes description.
	 *
	 * @return a list with error codes description.
	 */
	public final String[] getErrorDescription() {
		// Same reference as stored, so callers share the array.
		return errorDescription;
	}

	/**
	 * Returns a String representing OCSP status.
	 *
	 * @return String representing OCSP status.
	 */
	public final String getStatusOCSP() {
		return statusOCSP;
	}

	/**
	 * Returns the date on which OCSP validation occurred.
	 *
	 * @return the date on which OCSP validation occurred.
	 */
	public final Date getDateStatusOCSP() {
		// Null until an OCSP check sets it; the Date is shared, not copied.
		return dateStatusOCSP;
	}

	/**
	 * Returns an object containing informations about certificate used on validation process.
	 *
	 * @return an object containing informations about certificate used on validation process.
	 */
	public final CertificateInformation getCertificateInformation() {
		// Null unless a validator has set it.
		return certificateInformation;
	}

	/**
	 * Sets a Certificate Information object.
	 *
	 * @param certificateInformation
	 *            CertificateInformation to be set.
	 */
	protected final void setCertificateInformation(final CertificateInformation certificateInformation) {
		this.certificateInformation = certificateInformation;
	}
}
