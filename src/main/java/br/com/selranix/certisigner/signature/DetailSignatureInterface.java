package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;

import java.util.Date;
import java.util.List;

/**
 * Generic features of a Signature Detail
 */
public interface DetailSignatureInterface extends DetailInterface
{
	/**
	 * Get the Signer Certificate
	 * @return Signer Certificate
	 */
	public CertificateInformation getSignerCertificate();
	
	/**
	 * Get the Counter-Signers Certificates
	 * @return Counter-Signers Certificates
	 */
	public List<CertificateInformation> getCounterSignersCertificates();

	
	/**
	 * Validate the signature
	 * 
	 * @return {@code true} if the signature is valid
	 */
	public boolean isValid();

	/**
	 * Get the commitment type
	 * @return Commitment Type
	 */
	public String getCommitmentType();
	
	/**
	 * Get the signature placement time
	 * @return Signature placement time
	 */
	public Date getSigningTime();
	
	/**
	 * Get the signature placement time as text
	 * @return Signature placement time as text
	 */
	public String getSigningTimeStr();	

	/**
	 * Get the Policy ID
	 * @return Policy ID
	 */
	public String getPolicyId();

	/**
	 * Checks if there is a Policy ID
	 * @return {@code true} if there is a PolicyId
	 */
	public boolean hasPolicy();

	/**
	 * Get the Signature value
	 * @return Signature value
	 */
	public byte[] getSignatureValue();

	/**
	 * Get the Signature value HEX. Ex: "BAADF00D"
	 * @return Signature value HEX
	 */
	public String getSignatureValueHex();

	/**
	 * Get the Signature value Decimal. Ex: "244083981141165249284651070229570420487789034669"
	 * @return Signature value Decimal
	 */
	public String getSignatureValueDecimal();

	/**
	 * Get the Signature value Base64
	 * @return Signature value Base64
	 */
	public String getSignatureValueBase64();

	/**
	 * Get the Signature value Hash Base64
	 * @return Signature value Hash Base64
	 */
	public String getSignatureValueHashBase64();

	/**
	 * Get the Signature value Hash Hex
	 * @return Signature value Hash Hex
	 */
	public String getSignatureValueHashHex();

	/**
	 * Get the Signature value Hash Decimal
	 * @return Signature value Hash Decimal
	 */
	public String getSignatureValueHashDec();
	
	/**
	 * Get the policy Description Id
	 * @return Policy Description Id
	 */
	public String getPolicyIdDescription();
	
	/**
	 * Get a signature encryption algorithm
	 * @return Signature encryption algorithm
	 */
	public String getEncryptionAlgorithm();
	
	/**
	 * Get the signature data digest algorithm
	 * @return Signature data digest algorithm
	 */
	public String getDataDigestAlgorithm();
		
	/**
	 * Get the result of the Time-Stamp
	 * @return Time-Stamp result 
	 */
	public ResultTimeStamp getResultTimeStamp();
	
	/**
	 * Get the Id of a Tax Document
	 * @return Id of a Tax Document
	 */
	public String getTaxDocumentId();
	
	/**
	 * Textual representation of the signature detail
	 * @return Textual representation
	 */
	@Override
	public String toString();
}
