/*
 * Gathers the per-signature details of one signing or checking run into a single result and
 * renders it as JSON or as an indented text report. Details enter only through addDetail, which
 * shares the inherited valid and error state with setError: any invalid detail marks the whole
 * result invalid and, if no error is stored yet, promotes that detail's first error message.
 * toJson and toString both walk the details list in insertion order, reading signer, policy,
 * algorithm, signature value and time-stamp data from each detail. toString passes long signature
 * values to two helpers that wrap them under their tag.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for signature results. Stores the
 * signature location and the details
 */
abstract class AbstractSignatureResult extends AbstractResult implements ResultSignatureInterface {
	
	/** Logger for this class */
	private static Logger logger = LoggerFactory.getLogger(AbstractSignatureResult.class);
	
	/**
	 * Details of each signature in this result
	 */
	protected List<DetailSignatureInterface> details = new ArrayList<DetailSignatureInterface>();

	/**
	 * Where the signature sits; set through setSignatureLocation and may stay null, which both
	 * renderers handle by writing the text "null" in its place.
	 */
	protected SignatureLocation signatureLocation;

	/**
	 * Raw signature bytes, returned by getSignatureValue as the same array with no copy, so
	 * callers share it.
	 */
	protected byte[] signatureValue;

	AbstractSignatureResult() {

		// Trace-only logging: the anonymous class's enclosing constructor supplies the parameter
		// types to print, and any failure here is logged rather than stopping construction.
		if ( logger.isTraceEnabled() )  {
			try {
				Constructor<?> constructor = new Object(){}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(
						logger, constructor.getParameterTypes());
			} catch (Exception e) {
				logger.error("Error printing log: " + e.getMessage());
			}
		}

	}

	/**
	 * Return the errorMessage of this result. When taken from the details, it is
	 * the first error message of the first invalid detail.
	 */
	@Override
	public ErrorMessageInterface getError() {		
		// Returns the stored error as is; in this class it is filled by setError or by the first
		// invalid detail given to addDetail, and stays null while nothing has failed.
		return error;
	}	

	/**
	 * Set the errorMessage for this result
	 */
	@Override
	final void setError(ErrorMessage errorMessage) {
		// Clearing valid before storing the message keeps a result that carries an error from
		// reading as valid.
		valid = false;
		this.error = errorMessage;
	}	

	/**
	 * 
	 * @return List with {@link DetailSignatureInterface} of this result object
	 */
	@Override
	public List<DetailSignatureInterface> getDetails() {
		// Returns the live list, so changes a caller makes to it also change what toJson and
		// toString print.
		return details;
	}
	

	/**
	 * Add a {@link DetailSignatureInterface} to this results list
	 * @param detailSignatureInterface
	 */
	final void addDetail(DetailSignatureInterface detailSignatureInterface) {
		
		if (logger.isTraceEnabled())  {
			Utilities.printLogMethod(logger, 
					new Object(){}.getClass().getEnclosingMethod());			
		}
		
		// One invalid detail makes the whole result invalid, and a later valid detail does not set
		// it back.
		if (!detailSignatureInterface.isValid()) {
			this.valid = false;
			// Only the first error is kept: adding detail A (invalid, errors [e1, e2]) then B
			// (invalid, [e3]) leaves the result error as e1, and an error already set through
			// setError is never replaced.
			if (this.error == null &&
					detailSignatureInterface.getErrorMessages() != null &&
					detailSignatureInterface.getErrorMessages().size() > 0) {
				this.error = detailSignatureInterface.getErrorMessages().get(0);
			}
		}
		// The detail is stored whether valid or not, keeping insertion order for both renderers.
		details.add(detailSignatureInterface);
	}


	/* (non-Javadoc)
	 * @see br.com.selranix.certisigner.signature.ResultSignatureInterface#getSignatureLocation()
	 */
	@Override
	public SignatureLocation getSignatureLocation() {
		return signatureLocation;
	}


	final void setSignatureLocation(SignatureLocation signatureLocation) {
		this.signatureLocation = signatureLocation;
	}

	/**
	 * @return the signature value
	 */
	public byte[] getSignatureValue() {
		return signatureValue;
	}	

	@Override
	public String toJson() {

		JSONObject jobjPrincipal = new JSONObject();

		try {
			// The flag is stored as a string with quote characters inside it, so true becomes the
			// JSON string "\"true\"" rather than a boolean.
			jobjPrincipal.put("isValid", "\"" + this.isValid() + "\"");

			if (!this.isValid()) {
				jobjPrincipal.put("errorMessage", this.getError().getMessage());
			}

			jobjPrincipal.put("getOriginalFilePath", this.getOriginalFilePath());
			jobjPrincipal.put("getProcessedFilePath", this.getProcessedFilePath());

			if (this.getSignatureLocation()!=null) {
				jobjPrincipal.put("getSignatureLocation", this.getSignatureLocation().getShortDescriptionPtBr());
			} else {
				jobjPrincipal.put("getSignatureLocation", "null");
			}

			// The SignatureDetails array is added only when at least one detail exists; an empty
			// list leaves the key out entirely.
			if (this.getDetails() != null && this.getDetails().size() > 0) {

				Iterator<DetailSignatureInterface> detailsItr = this.getDetails().iterator();
				JSONArray detailSignatureJsonArray = new JSONArray();

				while (detailsItr.hasNext()) {

					DetailSignatureInterface detailSignature = detailsItr.next();
					// The detail's commitment OID is mapped to a CommitmentType; when the lookup
					// gives null, the CommitmentType key is simply omitted.
					CommitmentType commitmentType = CommitmentType.getCommitmentTypeFromOid(detailSignature.getCommitmentType());

					JSONObject jobjDetails = new JSONObject();

					jobjDetails.put("isValid", "\"" + detailSignature.isValid() + "\"");
					jobjDetails.put("SignerCertificate", detailSignature.getSignerCertificate().getSubjectCommonName());
					jobjDetails.put("SignerCertificateSerial", detailSignature.getSignerCertificate().getSerialNumber());
					jobjDetails.put("SignerCertificatePolicyDesc", detailSignature.getSignerCertificate().getPolicyOIDDescription());
					jobjDetails.put("SigningTime", detailSignature.getSigningTime());
					// Written next to SigningTime as epoch milliseconds from getTime, giving a
					// numeric form of the same instant.
					jobjDetails.put("TimeStamp", detailSignature.getSigningTime().getTime());

					if (commitmentType != null)
						jobjDetails.put("CommitmentType", commitmentType.getShortDescriptionPtBr());

					jobjDetails.put("SignaturePolicyId", detailSignature.getPolicyId());
					jobjDetails.put("SignaturePolicyIdDesc", detailSignature.getPolicyIdDescription());
					jobjDetails.put("DataDigestAlgorithm", detailSignature.getDataDigestAlgorithm());
					jobjDetails.put("SignatureAlgorithm", detailSignature.getEncryptionAlgorithm());
					jobjDetails.put("SignatureValueDec", detailSignature.getSignatureValueDecimal());
					jobjDetails.put("SignatureValueB64", detailSignature.getSignatureValueBase64());
					jobjDetails.put("SignatureValueHex", detailSignature.getSignatureValueHex());

					// Time-stamp fields, counter-signers and the detail's error list are all
					// written only inside this branch, so in JSON a detail without a time-stamp
					// result shows none of them, while toString lists counter-signers and errors
					// regardless.
					if (detailSignature.getResultTimeStamp() != null) {

						jobjDetails.put("TimeStampSigningTime", detailSignature.getResultTimeStamp().getDate());
						jobjDetails.put("TimeStampSigningIssuer", detailSignature.getResultTimeStamp().getIssuer());
						jobjDetails.put("TimeStampSigningSerialNumber", detailSignature.getResultTimeStamp().getSerialNumber());
						jobjDetails.put("TimeStampSigningPolicyDesc", detailSignature.getResultTimeStamp().getPolicyDesc());
						jobjDetails.put("TimeStampSigningDocumentHashedHex", detailSignature.getResultTimeStamp().getHashedMessageHex());						
						jobjDetails.put("TimeStampSigningMessageImprintB64", detailSignature.getResultTimeStamp().getMessageImprintBase64());

						List<CertificateInformation> counterSignersCertificate = detailSignature.getCounterSignersCertificates();
						// Each counter-signer is reduced to common name and serial; the
						// CounterSigners array is added only when the list is non-empty.
						if (counterSignersCertificate.size() > 0) {

							Iterator<CertificateInformation>  signItr = counterSignersCertificate.iterator();
							JSONArray counterSignatureJsonArray = new JSONArray();

							while (signItr.hasNext()) {

								CertificateInformation signer = signItr.next();

								JSONObject jobjCounterSigners = new JSONObject();
								jobjCounterSigners.put("CounterSignersPrincipal", signer.getSubjectCommonName());
								jobjCounterSigners.put("CounterSignersSerial", signer.getSerialNumber());

								counterSignatureJsonArray.put(jobjCounterSigners);
							}

							jobjDetails.put("CounterSigners", counterSignatureJsonArray);

						}

						List<ErrorMessageInterface> errorMessageList = detailSignature.getErrorMessages();
						if (errorMessageList.size() > 0) {

							JSONArray errorMessageListJsonArray = new JSONArray();
							for (ErrorMessageInterface errorMessage : errorMessageList) {
								JSONObject innerObj = new JSONObject();
								innerObj.put("ErrorCode", errorMessage.getErrorCode());
								innerObj.put("ErrorMessage", errorMessage.getMessage());
								errorMessageListJsonArray.put(innerObj);
							}

							jobjDetails.put("DetailListErrorMessages", errorMessageListJsonArray);
						}

					}
					detailSignatureJsonArray.put(jobjDetails);
				}
				jobjPrincipal.put("SignatureDetails", detailSignatureJsonArray);
			}
		}catch (JSONException e) {
			// A JSONException stops filling further keys, but the keys put before it are still
			// returned in the string below.
			logger.error("Error generating JSON:" + e.getMessage(),e);
		}

		return jobjPrincipal.toString();
	}
	
	@Override
	public String toString() {		
		
		StringBuilder sb = new StringBuilder ();
		
		// The text report follows the JSON fields but also prints the tax document id and checks
		// for a null signer certificate before reading it.
		sb.append("Full Signature isValid: " + isValid() + "\n");
		if (!isValid() && getError() != null){
			sb.append("Error: " + getError().getMessage() + "\n");
		}
		sb.append("\n");
		
		sb.append("Original File Path: " + getOriginalFilePath() + "\n");	
		sb.append("Processed File Path: " + getProcessedFilePath() + "\n\n");
		if (getSignatureLocation()!=null)
			sb.append("Signature Location: " + getSignatureLocation().getShortDescriptionPtBr() + "\n\n");	
		else
			sb.append("Signature Location: null");	
		
		if (getDetails() != null && getDetails().size() > 0) {
			sb.append("Signature's Details:\n");	
			Iterator<DetailSignatureInterface> detailsItr = getDetails().iterator();
			int countDetail = 1;
			while (detailsItr.hasNext()) {
				DetailSignatureInterface detailSignature = detailsItr.next();
				CommitmentType commitmentType = CommitmentType.getCommitmentTypeFromOid(detailSignature.getCommitmentType());
				// countDetail++ yields its old value before incrementing, so three details print
				// "Signature 1 of 3", "Signature 2 of 3", "Signature 3 of 3".
				sb.append("  Signature " + countDetail++ + " of " + getDetails().size() + "\n");	
				sb.append("  -\n");
				sb.append("  |  - isValid: " + detailSignature.isValid() + "\n");	
				sb.append("  |\n");	

				// The tax document id line appears only when the id is neither null nor empty.
				if (detailSignature.getTaxDocumentId()!=null &&
						! detailSignature.getTaxDocumentId().equals("")) {
					sb.append("  |  - Tax Document Id: " + detailSignature.getTaxDocumentId() + "\n");	
				}

				if (detailSignature.getSignerCertificate()!=null){
					sb.append("  |  - SignerCertificate: " + detailSignature.getSignerCertificate().getSubjectCommonName() + "\n");
					sb.append("  |  - SignerCertificate Serial: " + detailSignature.getSignerCertificate().getSerialNumber() + "\n");
					sb.append("  |  - SignerCertificate Policy Desc: " + detailSignature.getSignerCertificate().getPolicyOIDDescription() + "\n");
				}

				sb.append("  |  - SigningTime: " + detailSignature.getSigningTime() + "\n");	
				if (commitmentType != null)
					sb.append("  |  - CommitmentType: " + commitmentType.getShortDescriptionPtBr());
				sb.append("  |  - Signature PolicyId: " + detailSignature.getPolicyId() + "\n");
				sb.append("  |  - Signature PolicyId Desc: " + detailSignature.getPolicyIdDescription() + "\n");
				sb.append("  |  - Data Digest Algorithm: " + detailSignature.getDataDigestAlgorithm() + "\n");
				sb.append("  |  - Signature Algorithm: " + detailSignature.getEncryptionAlgorithm() + "\n");
				// Decimal and hex values are cut into fixed 76-character chunks by
				// printInfoValues, while the Base64 value is split on its own line breaks by
				// printInfoValuesReadLine.
				printInfoValues(sb, "SignatureValueDec", detailSignature.getSignatureValueDecimal());
				printInfoValuesReadLine(sb, "SignatureValueB64", detailSignature.getSignatureValueBase64());
				printInfoValues(sb, "SignatureValueHex", detailSignature.getSignatureValueHex());	

				if (detailSignature.getResultTimeStamp() != null) {
					sb.append("  |  - TimeStamp Information:\n");	
					sb.append("     |  - Signing Time: " + detailSignature.getResultTimeStamp().getDate() + "\n");
					sb.append("     |  - Issuer: " + detailSignature.getResultTimeStamp().getIssuer() + "\n");
					sb.append("     |  - Serial Number: " + detailSignature.getResultTimeStamp().getSerialNumber() + "\n");
					sb.append("     |  - Policy: " + detailSignature.getResultTimeStamp().getPolicyDesc() + "\n");
					sb.append("     |  - Document Hash Hex: " + detailSignature.getResultTimeStamp().getHashedMessageHex() + "\n");
					sb.append("     |  - Message Imprint B64: " + detailSignature.getResultTimeStamp().getMessageImprintBase64() + "\n");
					sb.append("     -\n");
				}

				List<CertificateInformation> counterSignersCertificate = detailSignature.getCounterSignersCertificates();
				if (counterSignersCertificate.size() > 0) {
					sb.append("  |  - Listing Counter Signatures:\n");	
					Iterator<CertificateInformation> signItr = counterSignersCertificate.iterator();
					while (signItr.hasNext()) {
						CertificateInformation signer = signItr.next();
						sb.append("     |  - Principal:" + signer.getSubjectCommonName() + "\n");
						sb.append("     |  - Serial:" + signer.getSerialNumber() + "\n");
						sb.append("     -");
					}
				}

				List<ErrorMessageInterface> errorMessageList = detailSignature.getErrorMessages();
				if (errorMessageList.size() > 0) {
					sb.append("  |  - Listing Errors:\n");	
					for (ErrorMessageInterface errorMessage : errorMessageList ) {
						sb.append("     |  - Error Code: " + errorMessage.getErrorCode() +
								" - Message: " + errorMessage.getMessage() + "\n");
					}
					sb.append("     -\n");
				}

				sb.append("  -\n");	

				sb.append("\n");
			}				
		}	

		return sb.toString();
	}


	/**
	 * Appends the value line by line, indenting the following lines under the tag.
	 */
	protected void printInfoValuesReadLine(StringBuilder stringBuilderValue, String tag, String value) {
		// The first prefix "  |  - " plus tag plus ": " and the continuation prefix "  |      "
		// plus one space per tag character are both nine characters plus the tag length, so with
		// tag SignatureValueB64 (17 characters) every line's text starts at column 26; a value
		// without line breaks gives one tagged line and an empty value appends nothing.
		BufferedReader bufReader = new BufferedReader(new StringReader(value));
		String line = null;
		try {
			int count = 0;
			while( (line=bufReader.readLine()) != null ) {
				if (count == 0) {
					stringBuilderValue.append("  |  - ");
					stringBuilderValue.append(tag).append(": ");
					stringBuilderValue.append(line).append("\n");
					count++;
				} else {
					stringBuilderValue.append("  |      ");
					for (int i = 0; i < tag.length(); i++) {
						stringBuilderValue.append(" ");
					}
					stringBuilderValue.append(line + "\n");
				}
			}
		} catch (IOException e) {
			logger.error("Error reading " +tag + ": ", e);
		}
	}		

	/**
	 * Appends the value in chunks of 76 characters, indenting the following
	 * chunks under the tag.
	 */
	protected void printInfoValues(StringBuilder stringBuilderValue, String tag, String value) {

		// Chunk width for the wrapped output; each output line carries at most this many
		// characters of the value.
		int maxLineSize = 76;
		
		BufferedReader reader = new BufferedReader(new StringReader(value));
		int count = 0;

		char[] buf = new char[maxLineSize];

		try {

			// Reads up to 76 characters per pass until the reader reports end of input; a
			// 180-character value gives chunks of 76, 76 and 28, the last leaving the rest of buf
			// as zero characters.
			while( reader.read(buf, 0, maxLineSize) != -1 ) {
				if (count == 0) {
					stringBuilderValue.append("  |  - ");
					stringBuilderValue.append(tag).append(": ");
					count++;
				} else {
					stringBuilderValue.append("  |      ");
					for (int i = 0; i < tag.length(); i++) {
						stringBuilderValue.append(" ");
					}
				}

				for (int i = 0; i < buf.length; i++) {
					// Zero characters are the unfilled tail of a short final read and are skipped,
					// so the last line is not padded; a real U+0000 in the value would be dropped
					// as well.
					if (buf[i] != (char) 0)
						stringBuilderValue.append(buf[i]);
				}				

				stringBuilderValue.append("\n");
				// A fresh zero-filled buffer for each chunk stops a short final read from
				// reprinting the tail of the previous chunk.
				buf = new char[maxLineSize];
			}

		} catch (IOException e) {
			logger.error("Error reading " +tag + ": ", e);
		}

	}	
}
