package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.PdfCertificationLevelEnum;
import br.com.selranix.certisigner.bean.PdfGenerationServiceReturn;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for PDF signing. One-shot signing builds a fresh generator per call, while the two-phase
 * flow (generateSignaturePackage then complementDocument) parks a generator in a static map
 * between the calls.
 */
abstract public class Pdf extends Signature {

    protected RepositoryInterface repositoryInterface = null;
    private static Logger logger = LoggerFactory.getLogger(Pdf.class);
    /**
     * Shared by every Pdf instance and subclass. Every access is synchronized on Pdf.class, so
     * readers, writers and removers on any instance are serialized.
     */
    private static HashMap<Long, SignatureGenerator> generationServices = new HashMap<Long, SignatureGenerator>(1);


    Pdf() {
        super("Basic PDF Signature", "Assinatura PDF Básica", SignatureLocation.DETACHED);

        if (logger.isTraceEnabled()) {
            try {
                // The anonymous class exists only to reach the enclosing constructor by reflection
                // for trace logging. Any failure is swallowed so logging can never stop
                // construction.
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    Pdf(String signatureName, String signatureDescription, SignatureLocation signatureLocation) {
        super(signatureName, signatureDescription, signatureLocation);

        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Returns a random key not yet in the map, so a client cannot guess another pending session's
     * key from its own. On a collision it redraws until the key is free.
     */
    private static synchronized Long storeService(SignatureGenerator pdfGenerationService) {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        SecureRandom randomObject = new SecureRandom();
        Long randomKey = randomObject.nextLong();
        while (generationServices.containsKey(randomKey))
            randomKey = randomObject.nextLong();

        generationServices.put(randomKey, pdfGenerationService);

        return randomKey;
    }

    /**
     * Drops generators older than five minutes, so an abandoned two-phase signature does not keep
     * its state forever. It runs on each two-phase call rather than on a timer.
     */
    private static synchronized void cleanExpiredServices() {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        // Iterate over a copy, since expired entries are removed from the map
        Set<Long> keys = new HashSet<Long>(generationServices.keySet());
        for (Long key : keys) {
            SignatureGenerator pdfGenerationService = generationServices.get(key);
            // Fresh on every pass, so one slow iteration does not give later entries a stale
            // "now".
            Calendar now = Calendar.getInstance();
            // add() below changes this Calendar in place. If the getter returns its own field,
            // each sweep pushes that generator's stamp five more minutes into the future.
            Calendar expirationDate = pdfGenerationService.getCalendar();
            // Example: a generator stamped 10:00 expires once the clock passes 10:05.
            expirationDate.add(Calendar.MINUTE, 5);
            if (now.after(expirationDate)) {
                releaseService(key, pdfGenerationService);
                logger.debug("Cleaning expired PdfGenerationService objects.");
            }
        }
    }

    /**
     * Resets the generator before removing it, so its state is cleared even while another thread
     * still holds the reference.
     */
    private static synchronized void releaseService(long key, SignatureGenerator pdfGenerationService) {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        pdfGenerationService.reset();

        generationServices.remove(key);
    }

    /**
     * Sign pdf document and save it in given destination path.
     *
     * @param certificate     Certificate informations used to sign the pdf document.
     * @param path            Path of the original pdf file.
     * @param destPath        Path for the generated signed file.
     * @param certificationLevelEnum The pdf file certification level.
     * @param reason          Signature Reason
     * @param location        Signer location
     * @param validate        Set true if want to validate signed document after process it.
     * @return Return an <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException When the signature cannot be generated, with message describing the exception cause.
     */
    public ResultSignatureGeneration signDocument(Certificate certificate, String path, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason, String location, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        // The generator is never put in the map, so one-shot signing does not expire and needs no
        // cleanup.
        SignatureGenerator pdfGenerationService = new SignatureGenerator(certificate.getRepositoryInterface());
        // A null destPath and null signed attributes let the generator sign everything in one
        // pass. No visible text, and a null contact, which becomes the certificate's e-mail.
        return pdfGenerationService.sign(path, destPath, certificate.getCertificate(), certificationLevelEnum, null, reason, location, null, null, validate);
    }

    /**
     * Sign pdf document and save it in given destination path.
     *
     * @param certificate     Certificate informations used to sign the pdf document.
     * @param path            Path of the original pdf file.
     * @param destPath        Path for the generated signed file.
     * @param certificationLevelEnum The pdf file certification level.
     * @param reason          Signature Reason
     * @param location        Signer location
     * @param contact         Signer contact information
     * @param validate        Set true if want to validate signed document after process it.
     * @return Return an <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException When the signature cannot be generated, with message describing the exception cause.
     */
    public ResultSignatureGeneration signDocument(Certificate certificate, String path, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason,
                                                  String location, String contact, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        SignatureGenerator pdfGenerationService = new SignatureGenerator(certificate.getRepositoryInterface());
        return pdfGenerationService.sign(path, destPath, certificate.getCertificate(), certificationLevelEnum, null, reason, location, contact, null, validate);
    }

    /**
     * Sign pdf document.
     *
     * @param certificate     Certificate informations used to sign the pdf document.
     * @param path            Path of the original pdf file.
     * @param certificationLevelEnum The pdf file certification level.
     * @param reason          Signature Reason
     * @param location        Signer location
     * @param validate        Set true if want to validate signed document after process it.
     * @return Return an <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException When the signature cannot be generated, with message describing the exception cause.
     */
    public ResultSignatureGeneration signDocument(Certificate certificate, String path, PdfCertificationLevelEnum certificationLevelEnum, String reason, String location, boolean validate)
            throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        SignatureGenerator pdfGenerationService = new SignatureGenerator(certificate.getRepositoryInterface());
        // No destination path is passed, so the generator decides where the output goes.
        return pdfGenerationService.sign(path, null, certificate.getCertificate(), certificationLevelEnum, null, reason, location, null, null, validate);
    }

    /**
     * Sign pdf document.
     *
     * @param certificate     Certificate informations used to sign the pdf document.
     * @param path            Path of the original pdf file.
     * @param certificationLevelEnum The pdf file certification level.
     * @param reason          Signature Reason
     * @param location        Signer location
     * @param contact         Signer contact information
     * @param validate        Set true if want to validate signed document after process it.
     * @return Return an <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException When the signature cannot be generated, with message describing the exception cause.
     */
    public ResultSignatureGeneration signDocument(Certificate certificate, String path, PdfCertificationLevelEnum certificationLevelEnum, String reason, String location, String contact,
                                                  boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        SignatureGenerator pdfGenerationService = new SignatureGenerator(certificate.getRepositoryInterface());
        return pdfGenerationService.sign(path, null, certificate.getCertificate(), certificationLevelEnum, null, reason, location, contact, null, validate);
    }

    /**
     * Generate a Pdf Signature Package which will be returned with all required parameters to complete the
     * digital signature, and keep the <code>PdfGenerationService</code> object for the other phase.
     *
     * @param certificate Certificate informations used to sign the pdf document.
     * @param path        Path of the original pdf file.
     * @param destPath    Destination path to the signed pdf file.
     * @param certificationLevelEnum Certification Level
     * @param reason      Signature Reason
     * @param location    Signer location
     * @param contact     Signer contact information
     * @return Return an <code>PdfGenerationServiceReturn</code> object containing all necessary values to generate the
     * digital signature.
     * @throws SignerException When the signature package cannot be generated, with message describing the exception cause.
     */
    public PdfGenerationServiceReturn generateSignaturePackage(Certificate certificate, String path, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason,
                                                               String location, String contact) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        // Expired sessions are removed before the new one is added, so the map holds only live or
        // fresh entries.
        cleanExpiredServices();

        // Kept on the instance because signFiles later reads it to recover the certificate chain
        // on failure. It stays null if this method was never called on this instance.
        repositoryInterface = certificate.getRepositoryInterface();
        SignatureGenerator pdfGenerationService = new SignatureGenerator(certificate.getRepositoryInterface());
        // The key is stored before the digest is prepared. If prepareDigest throws, the entry
        // stays in the map until the five-minute sweep removes it.
        long key = storeService(pdfGenerationService);
        // These bytes go back to the client to be signed externally, and the signed result returns
        // through complementDocument.
        byte[] attributesToSign = pdfGenerationService.prepareDigest(path, destPath, certificate.getCertificate(), certificationLevelEnum, null, reason, location, contact);

        return new PdfGenerationServiceReturn(key, attributesToSign);
    }

    /**
     * Complete a digital signature on a file, previously prepared using
     * generateSignaturePackage method, with the returned signed bytes.
     *
     * @param certificate      Certificate informations used to sign the pdf document.
     * @param path             Path of the original pdf file.
     * @param destPath         Destination path to the signed pdf file.
     * @param reason           Signature Reason
     * @param location         Signer location
     * @param contact          Signer contact information
     * @param signatureService Client object.
     * @param validate         Set true if want to validate signed document after process it.
     * @return Return an <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException When the signature cannot be completed, with message describing the exception cause.
     */
    public ResultSignatureGeneration complementDocument(Certificate certificate, String path, String destPath, String reason, String location, String contact,
                                                        PdfGenerationServiceReturn signatureService, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        // Cleanup runs before the lookup, so a session older than five minutes is gone and leads
        // to the timeout error below.
        cleanExpiredServices();

        SignatureGenerator pdfGenerationService;
        synchronized (Pdf.class) {
            pdfGenerationService = generationServices.get(signatureService.getMapKey());
        }

        if (pdfGenerationService != null) {
            // A null certification level here relies on the level chosen during preparation.
            ResultSignatureGeneration resultSignatureGeneration = pdfGenerationService.sign(path, destPath, certificate.getCertificate(), null, null, reason, location, contact,
                    signatureService.getSignedAttributes(), validate);
            // Only released after sign returns. If sign throws, the entry stays and the same key
            // can be retried until it expires.
            releaseService(signatureService.getMapKey(), pdfGenerationService);

            return resultSignatureGeneration;
        } else {
            // A missing key is reported as a timeout, whether it expired, was already used, or
            // never existed.
            throw new SignerException(0, 0, 0, "Exceeded time for signature. Begin it again.");
        }

    }

    /**
     * Don't use this method. There is no support on it.
     */
    @Override
    public ResultSignatureGeneration signDocument(Certificate certificate, String path, String destPath) throws SignerException {
        // The base signature type's three-argument form is refused here, because PDF signing needs
        // a certification level and other details.
        throw new UnsupportedOperationException();
    }

    /**
     * Verify the pdf file signatures.
     *
     * @param path Path of the original pdf file.
     * @return Return an <code>ResultSignatureValidation</code> object containing all necessary values.
     * @throws SignerException When the pdf digital signature cannot be validated, with message describing the exception cause.
     */
    public ResultSignatureValidation verifySignature(String path) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }
        SignatureValidator signatureValidator = new SignatureValidator();
        return signatureValidator.validateFile(path);
    }

    /**
     * Verify the pdf file signatures.
     *
     * @param file Array Byte representing the signed document.
     * @return Return an <code>ResultSignatureValidation</code> object containing all necessary values.
     * @throws SignerException When the pdf digital signature cannot be validated, with message describing the exception cause.
     */
    public ResultSignatureValidation verifySignature(byte []file) throws SignerException {
        // Unlike the path overload, this one does not trace-log.
        SignatureValidator signatureValidator = new SignatureValidator();
        return signatureValidator.validateBytes(file);
    }

    /**
     * Multiples documents Signature returning the result on a vector of <code>ResultSignatureGeneration</code>. (same index as files).
     *
     * @param certificate            Certificate informations used to sign the pdf document(s).
     * @param files                  Files to be signed.
     * @param destPath               Destination path to the signed pdf file(s).
     * @param certificationLevelEnum Certification level for all the files signed.
     * @param reason                 Signature Reason
     * @param location               Signer location
     * @param contact                Signer contact information
     * @param validate               Set true if want to validate signed document after process it.
     * @return Vector of <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException description of the exception cause.
     */
    private ResultSignatureGeneration[] signFiles(Certificate certificate, File[] files, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason, String location,
                                                  String contact, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }
        DetailSignatureGeneration detailSignatureGeneration;

        // A null destPath is passed on unchecked. A non-null one must be an existing directory.
        if (destPath != null)
            if (!(new File(destPath)).isDirectory())
                throw new SignerException(28, 0, 0, "Destination path is not a directory");

        ResultSignatureGeneration[] resultSignatureGenerations = new ResultSignatureGeneration[files.length];
        for (int i = 0; i < files.length; i++) {
            // Entries that are not regular files are skipped and leave a null in the result array
            // at that index.
            if (files[i].isFile())
                try {
                    resultSignatureGenerations[i] = new SignatureGenerator(certificate.getRepositoryInterface()).sign(files[i].getAbsolutePath(), destPath,
                            certificate.getCertificate(), certificationLevelEnum, null, reason, location, contact, null, validate);
                } catch (SignerException e) {
                    logger.info("Error signing document: {}", files[i].getAbsolutePath());
                    logger.error(e.getMessage(), e);
                    resultSignatureGenerations[i] = new ResultSignatureGeneration();
                    resultSignatureGenerations[i].setSignatureLocation(SignatureLocation.DETACHED);
                    resultSignatureGenerations[i].setOriginalFilePath(files[i].getAbsolutePath());
                    resultSignatureGenerations[i].setValid(false);
                    detailSignatureGeneration = new DetailSignatureGeneration();
                    detailSignatureGeneration.setValid(false);
                    try {
                        // Tries to attach the signer's certificate to the failure detail. Any
                        // exception, including a null repositoryInterface, is ignored and the
                        // detail is left without a certificate.
                        detailSignatureGeneration.setSignerCertificate(CertificateParser.parseCertificate(repositoryInterface.getCertAndKey(certificate.getCertificate()).getCertificateChain()[0]));
                    } catch (Exception ex1) {
                        // No cert
                    }
                    resultSignatureGenerations[i].addDetail(detailSignatureGeneration);
                }
        }

        return resultSignatureGenerations;
    }

    /**
     * Signs multiples PDF files of the directory. (Verify extension .pdf).
     *
     * @param certificate            Certificate informations used to sign pdf document(s).
     * @param dirPath                Directory of the files to be signed.
     * @param destPath               Destination path to the signatures pdf files.
     * @param certificationLevelEnum Certification Level for all files.
     * @param reason                 Signature Reason
     * @param location               Signer location
     * @param contact                Signer contact information
     * @param validate               Set true if want to validate signed document after process it.
     * @return Vector of <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException description of the exception cause.
     */
    private ResultSignatureGeneration[] signDirectory(Certificate certificate, String dirPath, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason,
                                                      String location, String contact, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        File dir = new File(dirPath);
        if (!dir.isDirectory())
            throw new SignerException(27, 0, 0, "Path is not a directory");

        // listFiles returns null on an I/O error, which signFiles would then hit at files.length.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // check if file is a directory
                if (pathname.isDirectory()) {
                    return false;
                } else {
                    // get file extension
                    String filename = pathname.getName();
                    String extension = null;

                    // check if file is pdf
                    int i = filename.lastIndexOf('.');

                    // A dot at index 0 (a hidden file such as ".pdf") or as the last character
                    // yields no extension, so the file is rejected.
                    if (i > 0 && i < filename.length() - 1) {
                        extension = filename.substring(i + 1).toLowerCase();
                    }

                    if (extension != null) {
                        if (extension.equalsIgnoreCase("pdf")) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        });

        return signFiles(certificate, files, destPath, certificationLevelEnum, reason, location, contact, validate);
    }

    /**
     * Multiples documents Signature returning the result on a vector of <code>ResultSignatureGeneration</code>. (same index as files).
     *
     * @param certificate Certificate informations used to sign the pdf document(s).
     * @param dirPath     Directory of the files to be signed.
     * @param destPath    Destination path to the signed pdf file(s).
     * @param reason      Signature Reason
     * @param location    Signer location
     * @param validate    Set true if want to validate signed document after process it.
     * @return Vector of <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException description of the exception cause.
     */
    public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String dirPath, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason,
                                                             String location, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        return signDirectory(certificate, dirPath, destPath, certificationLevelEnum, reason, location, null, validate);
    }

    /**
     * Multiples documents Signature returning the result on a vector of <code>ResultSignatureGeneration</code>. (same index as files).
     *
     * @param certificate Certificate informations used to sign the pdf document(s).
     * @param dirPath     Directory of the files to be signed.
     * @param destPath    Destination path to the signed pdf file(s).
     * @param reason      Signature Reason
     * @param location    Signer location
     * @param contact     Signer contact information
     * @param validate    Set true if want to validate signed document after process it.
     * @return Vector of <code>ResultSignatureGeneration</code> object containing all necessary values to this signature method.
     * @throws SignerException description of the exception cause.
     */
    public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String dirPath, String destPath, PdfCertificationLevelEnum certificationLevelEnum, String reason,
                                                             String location, String contact, boolean validate) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }

        return signDirectory(certificate, dirPath, destPath, certificationLevelEnum, reason, location, contact, validate);
    }

}
