package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.misc.BaseConvertion;

import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Class representing the result of a time stamp.
 *
 */
public class ResultTimeStamp extends AbstractResult{

	// Private Attributes
	private String issuer;
	private String policy;
	private Date date;
	private String serialNumber;
	private byte[] hashedMessage;
	private byte[] messageImprint;

	/**
	 * Shared by all instances; only used for trace output of constructor and getter calls.
	 */
	private static Logger log = LoggerFactory.getLogger(ResultTimeStamp.class);


	ResultTimeStamp(){
		if ( log.isTraceEnabled() ) {
			try {
				// The anonymous class exists only to reach the enclosing constructor by
				// reflection; any failure there is swallowed so tracing can never stop
				// construction.
				Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
				//NOOP
			}
		}
	}

	/**
	 * Returns the serial number of the time stamp.
	 *
	 * @return Serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	final void setSerialNumber(String serial) {
		this.serialNumber = serial;
	}

	/**
	 * Returns the <code>Issuer Name</code> of the time stamp.
	 *
	 * @return Issuer name.
	 */
	public String getIssuer() {
		return issuer;
	}

	final void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * Returns the policy of the time stamp.
	 *
	 * @return policy Policy converted to String.
	 */
	public String getPolicy() {
    	return policy;
	}
    
    /**
	 * Returns the policy description.
	 *
	 * @return Policy description.
	 */
	public String getPolicyDesc() {
		// The policy string is used directly as a bundle key, so the description depends on the
		// policy value having an entry there.
		return BundleHelper.getInstance().getText(this.policy);
	}


	final void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * Returns the date of the time stamp.
	 *
	 * @return Time stamp date.
	 */
	public Date getDate() {
		return date;
	}

	final void setDate(Date date) {
		this.date = date;
	}

    /**
     * @return the hashedMessage
     */
	public byte[] getHashedMessage() {
		// Returns the stored array itself, so callers can change this object's state through it.
		return hashedMessage;
	}

	/**
	 * Returns the hashed message as a hex number in string
	 *
	 * @return hashedMessage in Hex
	 */
	public String getHashedMessageHex() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		// Null and zero-length arrays are treated alike and yield the localized "not available"
		// text instead of an empty string.
		if ( hashedMessage != null && hashedMessage.length > 0 ){
			result = BaseConvertion.toHex( hashedMessage );
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}
    
    /**
	 * Returns the hashed message in base64.
	 *
	 * @return hashedMessage in base64
	 */
	public String getHashedMessageBase64() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		if ( hashedMessage != null && hashedMessage.length > 0 ){
			result = Base64.encodeBase64String(hashedMessage);
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}

	/**
	 * Returns the hashed message as a decimal number in string
	 *
	 * @return hashedMessage in Dec
	 */
	public String getHashedMessageBaseDec() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		if ( hashedMessage != null && hashedMessage.length > 0 ){
			// A signum of 1 makes BigInteger read the bytes as an unsigned magnitude, so the
			// digest always prints as a non-negative number.
			result = new BigInteger(1, hashedMessage).toString();
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}

	/**
	 * Package-private and final so only the signature classes in this package fill the result and
	 * subclasses cannot override the setters.
	 */
	final void setHashedMessage(byte[] hashedMessage) {
		this.hashedMessage = hashedMessage;
	}

    /**
     * @return Returns the messageImprint.
     */
	public byte[] getMessageImprint() {
		return messageImprint;
	}

	/**
	 * Returns the digest messageImprint as a hex number in string.
	 *
	 * @return messageImprint in Hex
	 */
	public String getMessageImprintHex() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		if ( messageImprint != null && messageImprint.length > 0 ){
			result = BaseConvertion.toHex( messageImprint );
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}
    
    /**
	 * Returns the digest messageImprint in base64.
	 *
	 * @return message imprint in base64
	 */
	public String getMessageImprintBase64() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		if ( messageImprint != null && messageImprint.length > 0 ){
			result = Base64.encodeBase64String(messageImprint);
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}
    
    /**
	 * Returns the digest messageImprint as a decimal number in string.
	 *
	 * @return messageImprint in Dec
	 */
	public String getMessageImprintDec() {
		if ( log.isTraceEnabled() ) { Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());}
		String result = null;
		if ( messageImprint != null && messageImprint.length > 0 ){
			// Same unsigned reading as for the hashed message, so the decimal string is never
			// negative.
			result = new BigInteger( 1, messageImprint ).toString();
		}

		if ( result == null ){
			result = BundleHelper.getInstance().getText("msg.certisigner.info.not.available");
		}

		return result;
	}

	final void setMessageImprint(byte[] messageImprint) {
		this.messageImprint = messageImprint;
	}
}
