/*
 * Holds the outcome of an encryption run: on top of the validity, error and file paths kept by
 * AbstractResult, it keeps a list of per-run details and the cipher settings used, and renders all
 * of it as a readable report. addDetail folds each detail's validity into the result, so an
 * invalid detail makes the whole result invalid and supplies its first error message if none was
 * set yet. The encryptor sets cipherInfo through the field and appends its detail straight to the
 * list. toString then walks the details to list qualified and disqualified certificates with their
 * errors.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe abstrata para operacoes do resultado criptografia.
 */
abstract class AbstractCryptoResult extends AbstractResult {

    private static Logger logger = LoggerFactory.getLogger(AbstractCryptoResult.class);

    /**
     * Atributo com o valor detalhes da criptografia
     */
    protected List<DetailCryptoInterface> details = new ArrayList<DetailCryptoInterface>();

    /**
     * Atributo com o objeto CipherConfig
     */
    protected CipherConfig cipherInfo = null;

    /**
     * Construtor
     */
    AbstractCryptoResult() {
        // The anonymous Object subclass lets reflection reach the enclosing constructor so its
        // parameter types can be trace-logged; any exception from that lookup is swallowed, so a
        // logging failure does not abort construction.
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Recupera o valor detalhes da criptografia
     *
     * @return List<DetailCryptoInterface>
     */
    public List<DetailCryptoInterface> getDetails() {
        return details;
    }

    /**
     * Define o valor detalhes da criptografia
     *
     * @param List <DetailCryptoInterface>
     */
    public void setDetails(List<DetailCryptoInterface> details) {
        // Replaces the list reference itself, so later calls work on whatever list is passed;
        // toString skips a null list, but addDetail and removeDetail need a non-null one.
        this.details = details;
    }

    /**
     * Adiciona um detalhe da criptografia.
     *
     * @param cryptoDetail
     */
    public void addDetail(DetailCryptoInterface cryptoDetail) {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        // Validity only moves from true to false here: a valid detail leaves the flag unchanged,
        // so one invalid detail among many keeps the whole result invalid.
        if (!cryptoDetail.isValid()) {
            this.valid = false;
            // Only the first error is kept: once error is set, later invalid details still clear
            // validity but not the message. An invalid detail with a null or empty message list
            // leaves error null.
            if (this.error == null) {
                if (cryptoDetail.getErrorMessages() != null && cryptoDetail.getErrorMessages().size() > 0) {
                    this.error = cryptoDetail.getErrorMessages().get(0);
                }
            }
        }
        // The detail is stored whether it is valid or not, so toString still reports its
        // certificates.
        this.details.add(cryptoDetail);
    }

    /**
     * Remove um detalhe da criptografia
     *
     * @param i indice do detalhe
     */
    public void removeDetail(int i) {
        // Removal is by position in the list and does not recompute valid or error, so a result
        // stays invalid after its invalid detail is removed.
        this.details.remove(i);
    }

    /**
     * Recupera os dados da cifra utilziada.
     *
     * @return CipherConfig
     */
    public CipherConfig getCipherInfo() {
        return cipherInfo;
    }

    /**
     * Recupera o resultado de criptografia em formato String.
     *
     * @return String
     */
    public String toString() {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        }
        StringBuilder toString = new StringBuilder();
        // The report reflects validity and error whether they were set through addDetail or
        // directly by the encryptor.
        toString.append("Crypto isValid: " + this.isValid() + "\n");
        if (!this.isValid() && this.getError() != null) {
            // The error is printed only when one was set for the invalid result.
            toString.append("Error: " + this.getError().getMessage() + "\n");
        }

        toString.append("\n");
        toString.append("Original File Path: " + this.getOriginalFilePath() + "\n");
        toString.append("Processed File Path: " + this.getProcessedFilePath() + "\n");

        toString.append("\n");
        toString.append("Cipher Info:\n");
        // A result returned early for a missing source file has no cipher info, so its
        // fields are skipped here.
        if (this.getCipherInfo() != null) {
            toString.append("  |  - CriptoAlgorithm: " + this.getCipherInfo().getAlgorithm() + "\n");
            toString.append("  |  - CriptoKeySize: " + this.getCipherInfo().getKeyLength() + "\n");
            toString.append("  |  - CriptoProvider: " + this.getCipherInfo().getProvider() + "\n");
            toString.append("  |  - CriptoIvSize: " + this.getCipherInfo().getIvLength() + "\n");
        }
        toString.append("  -\n\n");
        
        // Each detail contributes a qualified block and a disqualified block; an empty list in
        // either skips that block entirely.
        if (this.getDetails() != null && this.getDetails().size() > 0) {
	        toString.append("Encypher Details:\n");
	
	        for (DetailCryptoInterface detail : this.getDetails()) {
	        	
	        	List<QualificationCertificate> qualifiedCertificates = detail.getQualifiedCertificates();
	            if (qualifiedCertificates.size() > 0) {
	                toString.append("  |  - Listing Qualified Certificates included as Addresses:\n");
	                int index = 0;
	                for (QualificationCertificate qualifiedCertificate : qualifiedCertificates) {
	                    // index counts from 1 within this list, e.g. two qualified certificates
	                    // print "Certificate 1 of 2" and "Certificate 2 of 2".
	                    toString.append("     |  - Certificate " + (++index) + " of " + qualifiedCertificates.size() + "\n");
	                    // Each QualificationCertificate wraps a Certificate bean whose
	                    // getCertificate yields the X509Certificate, from which the subject DN and
	                    // serial number are printed.
	                    toString.append("     |  - Subject:" + qualifiedCertificate.getCertificate().getCertificate().getSubjectDN().getName() + "\n");
	                    toString.append("     |  - Serial:" + qualifiedCertificate.getCertificate().getCertificate().getSerialNumber() + "\n");
	                    toString.append("     -\n");
	                }
	                toString.append("  -\n");
	            }
	            
	            List<QualificationCertificate> disqualifiedCertificates = detail.getDisqualifiedCertificates();
	            if (disqualifiedCertificates.size() > 0) {
	                toString.append("  |  - Listing Disqualified Certificates NOT included as Addresses:\n");
	                int index = 0;
	                for (QualificationCertificate disqualifiedCertificate : disqualifiedCertificates) {
	                    toString.append("     |  - Certificate " + (++index) + " of " + disqualifiedCertificates.size() + "\n");
	                    toString.append("     |  - Subject:" + disqualifiedCertificate.getCertificate().getCertificate().getSubjectDN().getName() + "\n");
	                    toString.append("     |  - Serial:" + disqualifiedCertificate.getCertificate().getCertificate().getSerialNumber() + "\n");
	                    toString.append("     |\n");
	                    // Only disqualified certificates carry errors, filled by the encryptor's
	                    // key-usage check or repository validation; each ErrorMessage gets its own
	                    // line.
	                    if (disqualifiedCertificate.getCertificateErrors().length > 0) {
	                        toString.append("     |  - Listing Certificate Error(s):\n");
	                        ErrorMessage[] certificateErrors = disqualifiedCertificate.getCertificateErrors();
	                        for (int erIndex = 0; erIndex < certificateErrors.length; erIndex++) {
	                            toString.append("        |  - " + certificateErrors[erIndex].getMessage() + "\n");
	                        }
	                        toString.append("        -\n");
	                    }
	                    toString.append("     -\n");
	                }
	                toString.append("  -\n");
	                toString.append("\n");
	            }
	        }
        }
        return toString.toString();
    }
}
