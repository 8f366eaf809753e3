package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descritor da apontador para os versions de um PolicyQualifier
 * 
 * 
 */
public class PolicyQualifierVersion {

	/* Logger */
	private static Logger logger = LoggerFactory
			.getLogger(PolicyQualifierVersion.class);

	/* Iniciador vazio do valor */
	private int value;

	/* Iniciador vazio da versão */
	private String version;

	/* Iniciador vazio parte segunda do oid (oid complement) */
	private String oidComplement;

	/* Iniciador vazio do período de validade INI */
	private Calendar validFrom;

	/* Iniciador vazio do período de validade FIM */
	private Calendar validUntil;

	/* Iniciador vazio da data de revogação */
	private Calendar revoked;

	/* Iniciador vazio da URI de relação */
	private String uri;

	/* Iniciador vazio do path do arquivo de policy */
	private String policyFilePath = null;

	/* Qualifier ao qual a versão pertence */
	private PolicyQualifier policyQualifier;

	/**
	 * Construtor
	 * 
	 * @param value
	 * @param version
	 * @param oidComplement
	 * @param validFrom
	 * @param validUntil
	 * @param revoked
	 * @param policyFilePath
	 * @param uri
	 */
	public PolicyQualifierVersion(int value, String version, String oidComplement, Calendar validFrom,
			Calendar validUntil, Calendar revoked, String policyFilePath,
			String uri) {

		if (logger.isTraceEnabled()) {
			try {
				Utilities
						.printLogConstructor(
								logger,
								new Object() {
								}.getClass()
										.getEnclosingConstructor()
										.getParameterTypes());
			} catch (Exception ignore) {
			}

		}

		// Values are stored as given: unlike the OID constructor, no leading dot is added to
		// oidComplement, and the Calendars are kept by reference.
		this.value = value;
		this.version = version;
		this.oidComplement = oidComplement;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.revoked = revoked;
		this.policyFilePath = policyFilePath;
		this.uri = uri;
	}

	/**
	 * Construtor (valores partem do oid)
	 * 
	 * @param oid
	 * @param validFrom
	 * @param validUntil
	 * @param revoked
	 * @param policyFilePath
	 * @param uri
	 */
	public PolicyQualifierVersion(String oid, Calendar validFrom,
			Calendar validUntil, Calendar revoked, String policyFilePath,
			String uri) {

		if (logger.isTraceEnabled()) {
			try {
				Utilities
						.printLogConstructor(
								logger,
								new Object() {
								}.getClass()
										.getEnclosingConstructor()
										.getParameterTypes());
			} catch (Exception ignore) {
			}

		}

		/* value */
		int _value = 0;
		String valueStr;
		if((valueStr=PolicyUtil.getOidComplement(oid)) != null){
			
			valueStr = valueStr.replaceAll("\\.","");
			if(valueStr.length() == 1){
				valueStr = valueStr.concat("0");
			}
			
			// Digits of the complement with dots removed, a single digit padded with 0: "2.1"
			// gives 21, "2" gives 20. A null complement leaves 0; non-digits or more than an int
			// can hold make parseInt throw NumberFormatException.
			_value = Integer.parseInt(valueStr);
		}
		this.value = _value;
		
		
		/* version */
		String _version = null;
		String oidVersion;
		if((oidVersion = PolicyUtil.getOidComplement(oid)) != null){
			
			// The complement comes with a leading dot, dropped here: "2" becomes "v2.0", "2.1"
			// becomes "v2.1"; a null complement leaves the version null.
			oidVersion = oidVersion.substring(1);
			if(oidVersion.length() == 1){
				oidVersion = oidVersion.concat(".0");
			}
			
			_version = "v".concat(oidVersion);
		}
		this.version = _version;

		/* oidComplement */
		String complement = PolicyUtil.getOidComplement(oid);

		// A leading dot is forced so getWholeOid can append the complement straight to the
		// qualifier OID, e.g. "2.1" becomes ".2.1".
		if (null != complement && !complement.startsWith(".")) {
			complement = ".".concat(complement);
		}
		this.oidComplement = complement;

		/* validFrom */
		this.validFrom = validFrom;

		/* validUntil */
		this.validUntil = validUntil;

		/* revoked */
		this.revoked = revoked;

		/* policyFilePath */
		this.policyFilePath = policyFilePath;

		/* uri */
		this.uri = uri;
	}

	public int getValue() {
		return value;
	}

	public String getVersion() {
		return version;
	}

	public Calendar getValidFrom() {
		return validFrom;
	}

	public Calendar getValidUntil() {
		return validUntil;
	}

	public String getOidComplement() {
		return oidComplement;
	}

	public Calendar getRevoked() {
		return revoked;
	}

	public String getUri() {
		return uri;
	}

	public String getPolicyFilePath() {
		return policyFilePath;
	}

	/**
	 * @return the policyQualifier
	 */
	public PolicyQualifier getPolicyQualifier() {
		return this.policyQualifier;
	}

	/**
	 * @param policyQualifier
	 *            the policyQualifier to set
	 */
	public void setPolicyQualifier(PolicyQualifier policyQualifier) {
		this.policyQualifier = policyQualifier;
	}

	public String getWholeOid() {
		String oidWhole = null;
		// Null until setPolicyQualifier is called; a null complement would be appended as the text
		// "null".
		if (null != this.getPolicyQualifier()) {
			oidWhole = this.getPolicyQualifier().getOid()
					+ this.getOidComplement();
		}

		return oidWhole;
	}

}
