package br.com.selranix.certisigner.exceptions;

public class TimeStampTokenException extends Exception {
	
	/**
	 * Leaves both message and cause null.
	 */
	public TimeStampTokenException() {}
	
	/**
	 * Constructor with a message and the reason.
	 * @param message
	 * @param reason
	 */
	public TimeStampTokenException(String message, Throwable reason) {
		// Unlike SignerException, this sets Throwable's real cause, so getCause() works.
		super(message, reason);
	}
	
	/**
	 * Constructor with a message.
	 * @param message
	 */
	public TimeStampTokenException(String message) {
		super(message);
	}
	
	/**
	 * Constructor with the reason.
	 * @param reason
	 */
	public TimeStampTokenException(Throwable reason) {
		super(reason);
	}
	
}
