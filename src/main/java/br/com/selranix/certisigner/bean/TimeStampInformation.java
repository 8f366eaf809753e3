/*
 * Holds the data of one time stamp: its raw encoding, time, hash algorithm, message imprint
 * digest, TSA certificate details and parsed token, plus the errors found while checking it.
 * Objects start valid with an empty error list. addError records an error by clearing the valid
 * field and appending to the list together. isValid answers from the list, whereas toString and
 * prettyPrint print the valid field. With field access set, JAXB binds the fields directly rather
 * than through the getters.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.signature.ErrorMessage;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * This class is a container for the Time Stamp information.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeStampInformation {

	private Date generatedTimeStamp;
    private String subjectCommonName;
    private CertificateInformation certificate;
    private String hashAlgorithm;
    private byte[] messageImprintDigest;
    private byte[] rawEncoding;
    private boolean valid; 
    private List<ErrorMessage> errorMessages;
    private TimeStampToken tsToken;
    
	/**
	 * Every construction passes through here, with the second constructor chaining in, so
	 * errorMessages is never null and valid starts true.
	 */
	public TimeStampInformation(byte[] rawEncoding) {
		super();
		this.rawEncoding = rawEncoding;
		this.valid = true;
		this.errorMessages = new LinkedList<ErrorMessage>();
	}

	public TimeStampInformation (Date generatedTimeStamp, CertificateInformation certificate, byte[] rawEncoding, TimeStampToken timeStamp) {
		this(rawEncoding);
		this.generatedTimeStamp = generatedTimeStamp;
		this.tsToken = timeStamp;
		// Goes through setCertificate so the subject common name is copied too (null without a
		// certificate).
		setCertificate(certificate);
	}
	
	 /**
	  * Duplicates are kept, since each call appends. Once set false, the valid field is never
	  * reset by this class.
	  */
	 public void addError(ErrorMessage em) {
		valid = false;
		errorMessages.add(em);
	}
	
	public Date getGeneratedTimeStamp() {
		return generatedTimeStamp;
	}

	public void setGeneratedTimeStamp(Date generatedTimeStamp) {
		this.generatedTimeStamp = generatedTimeStamp;
	}

	public String getSubjectCommonName() {
		return subjectCommonName;
	}


	public CertificateInformation getCertificate() {
		return certificate;
	}
	
	


	/**
	 * Copies the certificate's subject common name so getSubjectCommonName stays in step; passing
	 * null clears both.
	 */
	public void setCertificate(CertificateInformation certificate) {
		this.certificate = certificate;
		this.subjectCommonName = certificate == null ? null : certificate.getSubjectCommonName();
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public byte[] getMessageImprintDigest() {
		return messageImprintDigest;
	}
	public void setMessageImprintDigest(byte[] messageImprintDigest) {
		this.messageImprintDigest = messageImprintDigest;
	}

	public byte[] getRawEncoding() {
		return rawEncoding;
	}

	/**
	 * Returns the list itself, so callers see later additions.
	 */
	public List<ErrorMessage> getErrorMessages() {
		return errorMessages;
	}

	public TimeStampToken getTsToken() {
		return tsToken;
	}

	public boolean isValid(){ 
      return errorMessages.isEmpty();
    }
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TimeStampInformation [generatedTimeStamp=");
		builder.append(generatedTimeStamp);
		builder.append(", subjectCommonName=");
		builder.append(subjectCommonName);
		builder.append(", certificate=");
		builder.append(certificate);
		builder.append(", rawEncoding=");
		// Arrays.toString prints each byte as a signed decimal, so bytes 0x30 and 0x82 appear as
		// [48, -126]; a null array prints as null.
		builder.append(Arrays.toString(rawEncoding));
		builder.append(", valid=");
		builder.append(valid);
		builder.append(", errorMessages=");
		builder.append(errorMessages);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Prettyprints to PrintStream to print what
	 * TimeStampInfo contains
	 * @param out The PrintStream where to print
	 */
	public void prettyPrint(PrintStream out){
		out.println("Time Stamp isValid: "+valid);
		// Error messages are listed only when the valid field is false.
		if(!valid){
			for(ErrorMessage errorMessage: errorMessages){
				out.println("Error: "+errorMessage.getMessage());
				out.println();
			}
		}
		out.println();
	    out.println("Hash Algorithm         : "+hashAlgorithm);			
		out.println("Message Imprint Digest : "+Arrays.toString(messageImprintDigest));
	    out.println("Generated Time Stamp   : "+generatedTimeStamp);
		out.println("Subject Common Name    : "+subjectCommonName);
        out.println("-");
        // From here on, prettyPrint needs a certificate to be set; with none, this dereference
        // throws NullPointerException.
        out.println("|  - TSA Certificate Serial: "
                + certificate.getSerialNumber());
        out.println("|  - TSA Certificate Policy Desc: "
                + certificate.getPolicyOIDDescription());
        out.println("|  - TSA Certificate Issuer Date: "
                + certificate.getIssueDate());
        out.println("|  - TSA Certificate Expiry Date: "
                + certificate.getExpiryDate());
        out.println("-");
        out.println("Encoding               : "+Arrays.toString(rawEncoding));
        
	}

}
