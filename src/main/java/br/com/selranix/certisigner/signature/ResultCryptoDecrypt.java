/*
 * Holds a crypto result whose state comes from AbstractCryptoResult and renders it as a readable
 * multi-line report. toString reads the inherited validity, error, file paths, cipher info and
 * details. For each detail it lists addressee, qualified and disqualified certificates by subject
 * and serial, and adds each disqualified certificate's errors. Instances can only be created
 * within this package, and the constructor's trace logging ignores any reflection failure.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.util.Utilities;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultCryptoDecrypt extends AbstractCryptoResult implements ResultCryptoInterface {
    private static Logger logger = LoggerFactory.getLogger(ResultCryptoDecrypt.class);

    ResultCryptoDecrypt() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Builds the report top-down: validity, an optional error, both file paths, an optional cipher
     * block, then the certificate listings of each detail. Any section with nothing to show is
     * left out rather than printed empty.
     */
    @Override
    public final String toString() {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Crypto isValid: " + isValid() + "\n");

        if (!isValid() && getError() != null) {
            // The error is printed only when one was set for the invalid result.
            sb.append("Error: " + getError().getMessage() + "\n");
        }

        sb.append("\n");

        sb.append("Original File Path: " + getOriginalFilePath() + "\n");
        sb.append("Processed File Path: " + getProcessedFilePath() + "\n");

        // The cipher block is skipped when no cipher info was set, so a result without it still
        // prints its paths and details.
        if (getCipherInfo() != null) {

            sb.append("\n");
            sb.append("Cipher Info:\n");
            sb.append("  |  - CriptoAlgorithm: " + getCipherInfo().getAlgorithm() + "\n");
            sb.append("  |  - CriptoKeySize: " + getCipherInfo().getKeyLength() + "\n");
            sb.append("  |  - CriptoProvider: " + getCipherInfo().getProvider() + "\n");
            sb.append("  |  - CriptoIvSize: " + getCipherInfo().getIvLength() + "\n");
            sb.append("  -\n\n");
        }

        // Encryption details may be null or empty
         if (getDetails() != null && getDetails().size()>0)
        {
            sb.append("Encypher Details:\n");
            for (DetailCryptoInterface det : getDetails()) {
                DetailCryptoInterface detail = det;
                // Unlike getDetails, these three lists are not null-checked, so each detail must
                // return non-null lists; an empty list only omits its section.
                List<QualificationCertificate> addressCertificates = detail.getAddressesCertificates();
                if (addressCertificates.size()>0) {
                    sb.append("  |  - Listing Addresses Certificates included as Addresses:\n");
                    int certificateNumber = 0;
                    for (QualificationCertificate addresseeCertificate : addressCertificates) {
                        // The pre-increment numbers certificates from 1, so the second of three
                        // prints "Certificate 2 of 3".
                        sb.append("     |  - Certificate " + ++certificateNumber + " of " + addressCertificates.size() + "\n");
                        // Subject and serial are read from the object reached through two nested
                        // getCertificate calls; a null at either level throws a
                        // NullPointerException and aborts the whole report.
                        sb.append("     |  - Subject:" + addresseeCertificate.getCertificate().getCertificate().getSubjectDN().getName() + "\n");
                        sb.append("     |  - Serial:" + addresseeCertificate.getCertificate().getCertificate().getSerialNumber() + "\n");
                        sb.append("     -\n");
                    }
                    sb.append("  -\n");
                }
                List<QualificationCertificate> qualifiedCertificates = detail.getQualifiedCertificates();
                if (qualifiedCertificates.size()>0) {
                    // Same layout as the addressee section, applied to the qualified list.
                    sb.append("  |  - Listing Qualified Certificates included as Addresses:\n");
                    int certificateNumber = 0;
                    for (QualificationCertificate qualifiedCertificate : qualifiedCertificates) {
                        sb.append("     |  - Certificate " + ++certificateNumber + " of " + qualifiedCertificates.size() + "\n");
                        sb.append("     |  - Subject:" + qualifiedCertificate.getCertificate().getCertificate().getSubjectDN().getName() + "\n");
                        sb.append("     |  - Serial:" + qualifiedCertificate.getCertificate().getCertificate().getSerialNumber() + "\n");
                        sb.append("     -\n");
                    }
                    sb.append("  -\n");
                }
                List<QualificationCertificate> disqualifiedCertificates = detail.getDisqualifiedCertificates();
                if (disqualifiedCertificates.size()>0) {
                    // Disqualified certificates get the same lines plus a separator, followed by
                    // their own error sub-list.
                    sb.append("  |  - Listing Disqualified Certificates included as Addresses:\n");
                    int certificateNumber = 0;
                    for (QualificationCertificate disqualifiedCertificate : disqualifiedCertificates) {
                        sb.append("     |  - Certificate " + ++certificateNumber + " of " + disqualifiedCertificates.size() + "\n");
                        sb.append("     |  - Subject:" + disqualifiedCertificate.getCertificate().getCertificate().getSubjectDN().getName() + "\n");
                        sb.append("     |  - Serial:" + disqualifiedCertificate.getCertificate().getCertificate().getSerialNumber() + "\n");
                        sb.append("     |\n");
                        // getCertificateErrors must return a non-null array; an empty array omits
                        // the error sub-list.
                        if (disqualifiedCertificate.getCertificateErrors().length > 0) {
                            sb.append("     |  - Listing Certificate Error(s):\n");
                            ErrorMessage[] errors = disqualifiedCertificate.getCertificateErrors();
                            for (int i = 0; i < errors.length; i++) {
                                sb.append("        |  - " + errors[i].getMessage() + "\n");
                            }
                            sb.append("        -\n");
                        }
                        sb.append("     -\n");
                    }
                    sb.append("  -\n");
                    // Only the disqualified section ends with an extra blank line, which separates
                    // one detail's output from the next.
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }
}
