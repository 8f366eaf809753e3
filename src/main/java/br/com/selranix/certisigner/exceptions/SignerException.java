package br.com.selranix.certisigner.exceptions;

import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base exception which contains a template for throwing exceptions.
 * 
 * 
 */
public class SignerException extends Exception {
	private static Logger logger = LoggerFactory
			.getLogger(SignerException.class);
	private static final long serialVersionUID = 6397175440420982112L;
	private int idProcess;
	private int idTry;
	private int idCatch;
	private String dsReturn;
	private String txtDocument;
	/**
	 * Shadows Throwable's own cause; getCause() is overridden to return it.
	 */
	private Throwable cause;

	/**
	 * Simple fo user friendly or technical exception conversions.
	 * 
	 * @param e
	 */
	public SignerException(Exception e) {
		// Tracing failures are swallowed so logging can never replace the exception being built.
		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(
						logger, new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (java.lang.SecurityException ex) {
			} catch (Exception ex) {
			}

		// 9999 in all three ids marks an exception that was not raised at a known process step.
		this.idProcess = Constants.UNKNOWN_ID;
		this.idTry = Constants.UNKNOWN_ID;
		this.idCatch = Constants.UNKNOWN_ID;
		// Without super(message), Throwable's own detail message stays null; getMessage() is
		// served from txtDocument instead.
		this.dsReturn = e.getMessage();
		this.cause = e;
		// Takes the wrapped exception's stack trace, as the five-argument constructor does, so
		// traces point at the original failure site.
		this.setStackTrace(e.getStackTrace());
		buildTxtDocument();
	}


	/**
	 * Simple for the user friendly or technical exception conversions.
	 * 
	 * @param reason
	 */
	public SignerException(Throwable reason) {
		// The cause's stack trace is copied onto this exception by the five-argument constructor.
		this(Constants.UNKNOWN_ID, Constants.UNKNOWN_ID, Constants.UNKNOWN_ID, null, reason);
		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (java.lang.SecurityException e) {
			} catch (Exception e) {
			}

	}

	/**
	 * Constructor with the reason for the exception.
	 * 
	 * @param dsReturn
	 */
	public SignerException(String dsReturn) {
		// Cause is null, so the current stack trace is kept.
		this(Constants.UNKNOWN_ID, Constants.UNKNOWN_ID, Constants.UNKNOWN_ID, dsReturn, null);
		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (java.lang.SecurityException e) {
			} catch (Exception e) {
			}

	}

	/**
	 * Constructor by steps of the process, where:
	 * 
	 * @param idProcess
	 *            Identification  number of the main process
	 * @param idTry
	 *            Identification  number of the sub-process
	 * @param idCatch
	 *            Identification  number of the method where the exception
	 *            occurred
	 * @param dsReturn
	 *            String reason to throw
	 */
	public SignerException(int idProcess, int idTry, int idCatch,
			String dsReturn) {
		// Only this constructor passes the text to Throwable; the others leave its detail message
		// null.
		super(dsReturn);
		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(
						logger, new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (java.lang.SecurityException e) {
			} catch (Exception e) {
			}

		this.idProcess = idProcess;
		this.idTry = idTry;
		this.idCatch = idCatch;
		this.dsReturn = dsReturn;
		buildTxtDocument();
	}

	/**
	 * Constructor of exception by steps of the main process
	 * 
	 * @param idProcess
	 *            Identification  number of the main process
	 * @param idTry
	 *            Identification  number of the sub-process
	 * @param idCatch
	 *            Identification  number of the method where the exception
	 *            occurred
	 * @param dsReturn
	 *            String reason to throw
	 * @param cause
	 *            Throwable exception that occurred
	 */
	public SignerException(int idProcess, int idTry, int idCatch,
			String dsReturn, Throwable cause) {
		if (logger.isTraceEnabled())
			try {
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(
						logger, new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (java.lang.SecurityException e) {
			} catch (Exception e) {
			}

		this.idProcess = idProcess;
		this.idTry = idTry;
		this.idCatch = idCatch;
		this.dsReturn = dsReturn;
		this.cause = cause;
		// Replaces this exception's stack trace with the cause's, so traces point at the original
		// failure site.
		if (this.cause != null)
			this.setStackTrace(this.cause.getStackTrace());
		// Must run after the ids and text are set, since the document is built from them.
		buildTxtDocument();
	}

	public String toString() {
		return "SignerException(" + this.idProcess + "," + this.idTry + ","
				+ this.idCatch + ",'" + this.dsReturn + "')\n";
	}

	public int getIdProcess() {
		return idProcess;
	}

	public int getIdTry() {
		return idTry;
	}

	public int getIdCatch() {
		return idCatch;
	}

	public String getDsReturn() {
		return dsReturn;
	}

	protected void setDsReturn(String dsReturn) {
		this.dsReturn = dsReturn;
	}

	public String getTxtDocument() {
		return txtDocument;
	}

	@Override
	public String getMessage() {
		// Returns the timestamped summary, not the raw reason; getLocalizedMessage gives the bare
		// dsReturn.
		return this.txtDocument;
	}

	@Override
	public String getLocalizedMessage() {
		return this.dsReturn;
	}

	@Override
	public synchronized Throwable getCause() {
		return this.cause;
	}

	/**
	 * Method used in order to construct the text through attributes from the
	 * SignerException class.
	 */
	private void buildTxtDocument() {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		StringBuffer sb = new StringBuffer();

		// Uses the local time zone and no zero padding, e.g. 5/3/2024 - 9:7:2:45.
		Calendar c = Calendar.getInstance();

		// Calendar.MONTH is zero-based
		sb.append(c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
				+ c.get(Calendar.YEAR) + " - " + c.get(Calendar.HOUR_OF_DAY) + ":"
				+ c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + ":"
				+ c.get(Calendar.MILLISECOND) + " - " + "SignerException"
				+ " -> " + "idProcess: " + this.idProcess + " - "
				+ "idTry: " + this.idTry + " - " + "idCatch: " + this.idCatch
				+ " - " + "dsMensagem: " + this.dsReturn + "\n");

		txtDocument = sb.toString();
	}

	/**
	 * Method for simple conversion to technical exception.
	 * 
	 * @return TechnicalException (copy of this exception but its type changed).
	 */
	public TechnicalException getTechnicalException() {
		// The text, ids and cause are passed on but the timestamp is rebuilt, so the copy's
		// message carries a new time.
		return new TechnicalException(idProcess, idTry, idCatch, dsReturn,
				cause);
	}

	public UserFriendlyException getUserFriendlyException() {
		return new UserFriendlyException(idProcess, idTry, idCatch, dsReturn,
				cause);
	}
}
