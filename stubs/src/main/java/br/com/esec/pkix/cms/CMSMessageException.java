// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms.CMSMessageException (the SDK itself can't be had).
package br.com.esec.pkix.cms;

import java.security.GeneralSecurityException;

/** A CMS message could not be parsed, built or verified. */
public class CMSMessageException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public CMSMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
