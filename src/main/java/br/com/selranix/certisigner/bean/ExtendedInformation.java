/*
 * Serializable holder for details of one X.509 certificate: the certificate itself, its extended
 * key usage OIDs, one boolean per key usage bit, and two fingerprint strings. Values are only
 * stored and returned; nothing here derives them from the certificate. Whatever fills the object
 * must therefore keep the flags and fingerprints consistent with x509Certificate. toString joins
 * every field into one line for logging.
 */
package br.com.selranix.certisigner.bean;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ExtendedInformation implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -7383699851790755913L;

	private X509Certificate x509Certificate;
	
	/**
	 * Starts as an empty list, so addExtendedKeyUsageOid and clearExtendedKeyUsageOids work
	 * without a prior set call. Duplicate and null entries are accepted as given.
	 */
	private List<String> extendedKeyUsageOids = new ArrayList<String>();

	/**
	 * Each key usage flag defaults to false until set. False therefore means either that the bit
	 * is absent or that it was never filled in.
	 */
	private boolean keyUsageDigitalSignature;
	private boolean keyUsageNonRepudiation;
	private boolean keyUsageKeyEncipherment;
	private boolean keyUsageDataEncipherment;
	private boolean keyUsageKeyAgreement;
	private boolean keyUsageKeyCertSign;
	private boolean keyUsageCRLSign;
	private boolean keyUsageEncipherOnly;
	private boolean keyUsageDecipherOnly;
	
	private String fingerPrint;
	
	private String fingerPrintSHA1Windows;

	
	public String getFingerPrintSHA1Windows() {
		return fingerPrintSHA1Windows;
	}


	public void setFingerPrintSHA1Windows(String fingerPrintSHA1Windows) {
		this.fingerPrintSHA1Windows = fingerPrintSHA1Windows;
	}


	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}


	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}


	/**
	 * Appends to whichever list is current. After setExtendedKeyUsageOids that is the caller's own
	 * list, so the caller sees the addition, and an unmodifiable list passed in would make this
	 * throw.
	 */
	public void addExtendedKeyUsageOid(String oid) {
		this.extendedKeyUsageOids.add(oid);
	}

	public void clearExtendedKeyUsageOids() {
		this.extendedKeyUsageOids.clear();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter this object's state.
	 */
	public List<String> getExtendedKeyUsageOids() {
		return extendedKeyUsageOids;
	}

	/**
	 * Null is replaced by a new empty list, which keeps the field non-null for add, clear and
	 * toString. Any other list is kept by reference.
	 */
	public void setExtendedKeyUsageOids(List<String> extendedKeyUsageOids) {
		if (extendedKeyUsageOids == null) {
			this.extendedKeyUsageOids = new ArrayList<String>();
		} else {
			this.extendedKeyUsageOids = extendedKeyUsageOids;
		}
	}

	public boolean isKeyUsageDigitalSignature() {
		return keyUsageDigitalSignature;
	}

	public void setKeyUsageDigitalSignature(boolean keyUsageDigitalSignature) {
		this.keyUsageDigitalSignature = keyUsageDigitalSignature;
	}

	public boolean isKeyUsageNonRepudiation() {
		return keyUsageNonRepudiation;
	}

	public void setKeyUsageNonRepudiation(boolean keyUsageNonRepudiation) {
		this.keyUsageNonRepudiation = keyUsageNonRepudiation;
	}

	public boolean isKeyUsageKeyEncipherment() {
		return keyUsageKeyEncipherment;
	}

	public void setKeyUsageKeyEncipherment(boolean keyUsageKeyEncipherment) {
		this.keyUsageKeyEncipherment = keyUsageKeyEncipherment;
	}

	public boolean isKeyUsageDataEncipherment() {
		return keyUsageDataEncipherment;
	}

	public void setKeyUsageDataEncipherment(boolean keyUsageDataEncipherment) {
		this.keyUsageDataEncipherment = keyUsageDataEncipherment;
	}

	public boolean isKeyUsageKeyAgreement() {
		return keyUsageKeyAgreement;
	}

	public void setKeyUsageKeyAgreement(boolean keyUsageKeyAgreement) {
		this.keyUsageKeyAgreement = keyUsageKeyAgreement;
	}

	public boolean isKeyUsageKeyCertSign() {
		return keyUsageKeyCertSign;
	}

	public void setKeyUsageKeyCertSign(boolean keyUsageKeyCertSign) {
		this.keyUsageKeyCertSign = keyUsageKeyCertSign;
	}

	public boolean isKeyUsageCRLSign() {
		return keyUsageCRLSign;
	}

	public void setKeyUsageCRLSign(boolean keyUsageCRLSign) {
		this.keyUsageCRLSign = keyUsageCRLSign;
	}

	public boolean isKeyUsageEncipherOnly() {
		return keyUsageEncipherOnly;
	}

	public void setKeyUsageEncipherOnly(boolean keyUsageEncipherOnly) {
		this.keyUsageEncipherOnly = keyUsageEncipherOnly;
	}

	public boolean isKeyUsageDecipherOnly() {
		return keyUsageDecipherOnly;
	}

	public void setKeyUsageDecipherOnly(boolean keyUsageDecipherOnly) {
		this.keyUsageDecipherOnly = keyUsageDecipherOnly;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	@Override
	public String toString() {
		// super.toString() contributes the class name and identity hash code. The certificate is
		// printed through its own toString, which can make the line long.
		return "ExtendedInformation ( " + super.toString() + "    extendedKeyUsageOids = " + this.extendedKeyUsageOids + "    x509Certificate = " + this.x509Certificate
				+ "    keyUsageDigitalSignature = " + this.keyUsageDigitalSignature
				+ "    keyUsageNonRepudiation = " + this.keyUsageNonRepudiation
				+ "    keyUsageKeyEncipherment = " + this.keyUsageKeyEncipherment
				+ "    keyUsageDataEncipherment = " + this.keyUsageDataEncipherment
				+ "    keyUsageKeyAgreement = " + this.keyUsageKeyAgreement
				+ "    keyUsageKeyCertSign = " + this.keyUsageKeyCertSign
				+ "    keyUsageCRLSign = " + this.keyUsageCRLSign + "    keyUsageEncipherOnly = "
				+ this.keyUsageEncipherOnly + "    keyUsageDecipherOnly = " + this.keyUsageDecipherOnly
				+ "    fingerPrint = " + this.fingerPrint
				+ "    fingerPrintSHA1Windows = " + this.fingerPrintSHA1Windows
				+ "     )";
	}
}
