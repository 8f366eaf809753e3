/*
 * Pairs a certificate with the array of errors found for it and exposes both through two getters.
 * Both constructors first log their parameter types at trace level. They then store the references
 * passed in, without copying or checking them.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.signature.ErrorMessage;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate together with the list of errors found for it.
 * 
 */
public final class QualificationCertificate {
	private static Logger logger = LoggerFactory
			.getLogger(QualificationCertificate.class);
	private ErrorMessage[] certificateErrors = null;
	private Certificate certificate = null;

	/**
	 * Constructor with certificate and error list
	 * 
	 * @param certificate
	 * @param certificateErrors
	 */
	public QualificationCertificate(Certificate certificate,
			ErrorMessage[] certificateErrors) {
		// The anonymous Object subclass lets reflection reach this constructor's parameter types
		// for the trace log. Any exception there is swallowed, so logging never stops
		// construction.
		if (logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception ex) {
			}
		this.certificate = certificate;
		this.certificateErrors = certificateErrors;
	}

	/**
	 * Constructor with certificate
	 * 
	 * @param certificate
	 */
	public QualificationCertificate(Certificate certificate) {
		if (logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception ex) {
			}

		// certificateErrors keeps its null default here, so getCertificateErrors returns null, not
		// an empty array.
		this.certificate = certificate;
	}

	public final Certificate getCertificate() {
		return certificate;
	}

	public final ErrorMessage[] getCertificateErrors() {
		return certificateErrors;
	}
}
