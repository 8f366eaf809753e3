// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.exceptions.CertificateVerifierException: one
// verification failure of a certificate, with its numeric code.
package br.com.esec.sdk.certificate.exceptions;

/** A certificate verification failure and its code. */
public class CertificateVerifierException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The certificate is expired at the verification date. */
	public static final int CERTIFICATE_EXPIRED = 1;
	/** The certificate is not yet valid at the verification date. */
	public static final int CERTIFICATE_NOT_YET_VALID = 2;
	/** The certificate's signature does not verify with its issuer's key. */
	public static final int INVALID_SIGNATURE = 3;
	/** The certificate is revoked at the verification date. */
	public static final int CERTIFICATE_REVOKED = 4;
	/** No CRL could be obtained for the certificate. */
	public static final int CRL_NOT_AVAILABLE = 5;
	/** The CRL does not verify with the issuer's key. */
	public static final int CRL_INVALID = 6;
	/** An issuer certificate is not a CA (basicConstraints / keyCertSign). */
	public static final int NOT_A_CA = 7;
	/** The path does not end at a trusted root: chain of trust broken. */
	public static final int CHAIN_NOT_TRUSTED = 8;
	/** A required key usage is missing. */
	public static final int KEY_USAGE_NOT_ALLOWED = 9;

	private final int code;

	/** Creates the failure with its code and message. */
	public CertificateVerifierException(int code, String message) {
		super(message);
		this.code = code;
	}

	/** The failure code. */
	public int getCode() {
		return code;
	}
}
