package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;

import java.util.List;

/**
 * Generic features of a Cryptographic Process
 */
public interface DetailCryptoInterface extends DetailInterface
{
	/**
	 * Checks the file validity
	 * @return {@code true} if the file is valid
	 */
	public boolean isValid();
	
	/**
	 * Returns a list of qualified certificates
	 * @return List of qualified certificates
	 */
	public List<QualificationCertificate> getQualifiedCertificates();
	
	/**
	 * Returns a list of unqualified certificates
	 * @return Returns a list of unqualified certificates
	 */
	public List<QualificationCertificate> getDisqualifiedCertificates();	
	
	/**
	 * Returns a list of addressees certificates
	 * @return Returns a list of addressees certificates
	 */
	public List<QualificationCertificate> getAddressesCertificates();	
	
	/**
	 * Textual representation of the detail
	 * @return Textual representation
	 */
	@Override
	public String toString();		
	
}
