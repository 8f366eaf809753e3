package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.CadesDetachedGenerationInterface;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.pkix.cms.CMSSignedMessage;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>CAdES Signature Type - Detached
 * </b>
 * <p/>
 * CAdES Detached Signature
 * </p>
 */
public final class CadesDetached extends Cades implements PolicySignatureInterface, CadesDetachedGenerationInterface {

	// Logging
	private static Logger logger = LoggerFactory.getLogger(CadesDetached.class);

    /**
     * Cades detached constructor
     */
    CadesDetached(PolicyQualifier policyQualifier) {
        // The location is fixed to DETACHED for every instance, whatever location a caller later
        // passes to the overloads below.
        super(policyQualifier, SignatureLocation.DETACHED);
        if(logger.isTraceEnabled()) {
            try {
                // An anonymous subclass is created only so its enclosing constructor can be looked
                // up for the trace log; any failure there is dropped so tracing never stops
                // construction.
                Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // trace logging failures are ignored
            }
        }
    }

    /**
     * Method to coSign a Document
     *
     * @param certificate   certificate to signed the document
     * @param pathToSign    string with path to signature file
     * @param pathSignature path to path to CMS/PKCS#7 Data
     * @param pathDestino   path where the generated file should be placed (OPTIONAL)
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign,
                                                          String pathSignature, String pathDestino) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
    
        // The cast picks the overload that takes a CommitmentType; a bare null would match both
        // the CommitmentType and the SignatureLocation five-argument overloads and fail to
        // compile.
        return coSignDocument(certificate, pathToSign, pathSignature, pathDestino, (CommitmentType)null);
    }

    
    /**
     * Method to coSign a Document
     *
     * @param certificate   certificate to signed the document
     * @param pathToSign    string with path to signature file
     * @param pathSignature path to path to CMS/PKCS#7 Data
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign, String pathSignature)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());

        // Both casts are needed: a bare null in either position would match more than one
        // five-argument overload.
        return coSignDocument(certificate, pathToSign, pathSignature, (String)null, (CommitmentType)null);
    }

    /**
     * Method to coSign a Document
     *
     * @param certificate   certificate to signed the document
     * @param pathToSign    string with path to signature file
     * @param pathSignature path to path to CMS/PKCS#7 Data
     * @param commitmentType the Commitment type
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign, String pathSignature, CommitmentType commitmentType)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        
        // Passing commitmentType as the fifth argument selects the CommitmentType overload, so the
        // destination defaults to null.
        return coSignDocument(certificate, pathToSign, pathSignature, null, commitmentType);
    }    
    
    /**
     * Method to coSign a Document
     *
     * @param certificate       certificate to signed the document
     * @param pathToSign        string with path to signature file
     * @param pathSignature     path to path to CMS/PKCS#7 Data
     * @param pathDestination   path where the generated file should be placed (OPTIONAL)
     * @param location          Signature relationship with input (attached or detached).
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign,
                                                          String pathSignature, String pathDestination, SignatureLocation location) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        
        // The commitment type is passed as null and only the location is forwarded to the
        // six-argument overload.
        return coSignDocument(certificate, pathToSign, pathSignature, pathDestination, null, location);
    }
    
    /**
     * Method to coSign a Document
     *
     * @param certificate       certificate to signed the document
     * @param pathToSign        string with path to signature file
     * @param pathSignature     path to path to CMS/PKCS#7 Data
     * @param pathDestination   path where the generated file should be placed (OPTIONAL)
     * @param commitmentType    the Commitment type
     * @param location          Signature relationship with input (attached or detached).
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign,
                                                          String pathSignature, String pathDestination, CommitmentType commitmentType, SignatureLocation location) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
               
        // The policy file is chosen from the policy and the signer's certificate, so the same
        // instance can give different policy files for different certificates.
        CadesSigner signer = new CadesSigner(certificate.getRepositoryInterface(),
                getPolicy(), PolicyUtil.getPolicyFile(getPolicy(), certificate.getCertificate()), commitmentType);
        // The location parameter is not forwarded.
        return signer.sign(this, pathToSign, pathSignature, pathDestination,
                                                    certificate.getCertificate());
    }

    /**
     * Method to coSign a Document
     *
     * @param certificate       certificate to signed the document
     * @param pathToSign        string with path to signature file
     * @param pathSignature     path to path to CMS/PKCS#7 Data
     * @param pathDestination   path where the generated file should be placed (OPTIONAL)
     * @param commitmentType    the Commitment type
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration coSignDocument(Certificate certificate, String pathToSign,
                                                          String pathSignature, String pathDestination, CommitmentType commitmentType) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());        
        // A null location selects the six-argument overload, which does all the signing work.
        return coSignDocument(certificate, pathToSign, pathSignature, pathDestination, commitmentType, null);
    }

    /**
     * Method to coSign a Document
     *
     * @param certificate              certificate to signed the document
     * @param pathToOriginalFileFolder String with path to directory that contains the path to original file
     * @param pathSignedFilesFolder    path to directory that contains the path to signed file
     * @param pathDestinationDirectory  path to directory where the signed file(s) should be placed
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String pathToOriginalFileFolder,
                                                                     String pathSignedFilesFolder, String pathDestinationDirectory) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        
        return coSignMultipleDocuments(certificate, pathToOriginalFileFolder, pathSignedFilesFolder, pathDestinationDirectory, (CommitmentType)null);
    }
    
    /**
     * Method to coSign a Document
     *
     * @param certificate              certificate to signed the document
     * @param pathToOriginalFileFolder String with path to directory that contains the path to original file
     * @param pathSignedFilesFolder    path to directory that contains the path to signed file
     * @param pathDestinationDirectory  path to directory where the signed file(s) should be placed
     * @param location         Signature relationship with input (attached or detached).
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String pathToOriginalFileFolder,
                                                                     String pathSignedFilesFolder, String pathDestinationDirectory, SignatureLocation location) throws SignerException {
        // This overload skips the trace logging done by its siblings and forwards a null
        // commitment type.
        return coSignMultipleDocuments(certificate, pathToOriginalFileFolder, pathSignedFilesFolder, pathDestinationDirectory, null, location);
    }
    
    /**
     * Method to coSign a Document
     *
     * @param certificate              certificate to signed the document
     * @param pathToOriginalFileFolder String with path to directory that contains the path to original file
     * @param pathSignedFilesFolder    path to directory that contains the path to signed file
     * @param pathDestinationDirectory path to directory where the signed file(s) should be placed
     * @param commitmentType 		   the Commitment type
     * @param location                 Signature relationship with input (attached or detached).
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String pathToOriginalFileFolder,
                                                                     String pathSignedFilesFolder, String pathDestinationDirectory, CommitmentType commitmentType, SignatureLocation location) throws SignerException {
        
    	File directoryWithSignedFiles = new File(pathSignedFilesFolder);
        File directoryWithOriginalFiles = new File(pathToOriginalFileFolder);

        // A null folder path skips its check here, but new File(null) above has already thrown a
        // NullPointerException, so both folder paths must be non-null.
        if ((pathToOriginalFileFolder != null) && (!(new File(pathToOriginalFileFolder)).isDirectory())) {            
            throw new SignerException(29, 0, 0, "Original Directory Files path is not a directory");
        }
        
        if ((pathSignedFilesFolder != null) && (!(new File(pathSignedFilesFolder)).isDirectory())) {            
            throw new SignerException(29, 0, 0, "Signed Directory Files path is not a directory");
        }
        
		// A null destination is allowed and is passed on unchanged to each single-document call.
		if ((pathDestinationDirectory != null) && (!(new File(pathDestinationDirectory)).isDirectory())) { 
			throw new SignerException(29, 0, 0, "Destination path is not a directory");
		}        
        
        List<ResultSignatureGeneration> resultadoAssinaturas = new ArrayList<ResultSignatureGeneration>();
        int positionFound;

        // After the signed-folder isDirectory check above this is always true for a non-null
        // path, so the exception at the end is reached only if the folder is removed in between.
        if (directoryWithSignedFiles.isDirectory()) {
            // Get the files that are in the directory
            File[] signedFiles = directoryWithSignedFiles.listFiles();
            File[] originalFiles = directoryWithOriginalFiles.listFiles();

            // The outer loop walks the signed files; each signed file is paired with at most one
            // original.
            for (int i = 0; i < signedFiles.length; i++) {
                // Subdirectories inside the signed folder are skipped.
                if (signedFiles[i].isFile()) {
                    positionFound = -1;

                    // The signed file name starts with the name of its original file
                    for (int f=0; f < originalFiles.length; f++) {
                        // The first original whose whole name is a prefix of the signed name wins.
                        // For example, "doc.pdf.p7s" matches "doc.pdf", but it also matches "doc"
                        // if that file comes first. listFiles gives no fixed order, so with
                        // overlapping names the pairing can vary between runs.
                        if (signedFiles[i].getName().startsWith(originalFiles[f].getName())) {
                            positionFound = f;
                            break;
                        }
                    }
                    
                    // A signed file without a matching original is logged and skipped instead of
                    // failing the batch.
                    if (positionFound == -1) {
                        logger.info("File {} not found.. Trying the next one", signedFiles[i].getName());
                        continue;
                    }
                    
                    // A failure on one document is logged and the batch goes on. The returned
                    // array then holds only the successes, so it can be shorter than the number of
                    // signed files, or empty.
                    try {
                        resultadoAssinaturas.add(coSignDocument(certificate, originalFiles[positionFound].getAbsolutePath(),
                                         signedFiles[i].getAbsolutePath() , pathDestinationDirectory, commitmentType, location));
                    } catch (SignerException e) {
                        logger.info("Error signing document: {}", signedFiles[i].getAbsolutePath());
                        logger.error(e.getMessage(), e);
                    }
                }
            }

            // The order of the results follows the listing order of the signed folder.
            return resultadoAssinaturas.toArray(new ResultSignatureGeneration[resultadoAssinaturas.size()]);
        }

        throw new SignerException(29, 0, 0, "Path is not a directory");
    }    
    
    /**
     * Method to coSign a Document
     *
     * @param certificate              certificate to signed the document
     * @param pathToOriginalFileFolder String with path to directory that contains the path to original file
     * @param pathSignedFilesFolder    path to directory that contains the path to signed file
     * @param pathDestinationDirectory path to directory where the signed file(s) should be placed
     * @param commitmentType 		   the Commitment type
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String pathToOriginalFileFolder,
                                                                     String pathSignedFilesFolder, String pathDestinationDirectory, CommitmentType commitmentType) throws SignerException {
        // A null location selects the six-argument overload, which does the directory walk.
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        
        return coSignMultipleDocuments(certificate, pathToOriginalFileFolder, pathSignedFilesFolder, pathDestinationDirectory, commitmentType, null);
    }
    
    /**
     * Method to Create a ParallelSignature
     *
     * @param inputFile      path to original file
     * @param signaturesFile array with paths to CMS(CADES)/PKCS#7 signature file of a file
     * @param pathSignature  path to path of CMS(CADES)/PKCS#7 Data
     * @param location       Signature relationship with input (attached or detached).
     * @throws SignerException
     */
    public final ResultSignatureGeneration joinSignatureFiles(String inputFile, String[] signaturesFile, String pathSignature,
                                        SignatureLocation location) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        
        return this.joinSignatureFiles(inputFile, signaturesFile, pathSignature, location, null);
    }

    /**
     * Method to Create a ParallelSignature
     *
     * @param inputFile           path to original file
     * @param signaturesFile      array with paths to CMS(CADES)/PKCS#7 signature file of a file
     * @param pathSignature       path to path of CMS(CADES)/PKCS#7 Data
     * @param location            Signature relationship with input (attached or detached)
     * @param iCertificateManager Interface to use SDK encryption
     * @throws SignerException
     */
    public final ResultSignatureGeneration joinSignatureFiles(String inputFile, String[] signaturesFile, String pathSignature,
                                        SignatureLocation location, CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());

        // A null input file means each signature carries its own content, so the attached join is
        // used. Otherwise the given file is the shared detached content for all signatures.
        if (inputFile == null) {
            return new CadesSigner().joinAttachedSignatures(CMSSignedMessage.class,
                    signaturesFile, pathSignature, location, iCertificateManager);
        } else {
            return new CadesSigner().joinDetachedSignatures(CMSSignedMessage.class, inputFile,
                    signaturesFile, pathSignature, location, iCertificateManager);
        }        
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param pathSignature Path to file with signature
     * @param originalFile      Path to file with original file
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(String pathSignature, String originalFile)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        // A null certificate manager is passed on to the validator unchanged.
        return this.verifySignature(pathSignature, originalFile, null);
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param pathSignature       Path to file with signature
     * @param originalFile        Path to file with original file
     * @param iCertificateManager Interface to use SDK encryption
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(String pathSignature, String originalFile,
                                CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());

        return new CmsSignatureValidator().validateFile(pathSignature, originalFile, iCertificateManager);        
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param signature    Signature content
     * @param originalFile Original file content
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(byte[] signature, byte[] originalFile)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return verifySignature(signature, originalFile, null);
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param signature           Signature content
     * @param originalFile        Original file content
     * @param iCertificateManager Interface to use SDK encryption
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(byte[] signature, byte[] originalFile,
			CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return new CmsSignatureValidator().validateBytesWithOriginal(signature, originalFile, iCertificateManager);
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param originalFile Source of the original file
     * @param signature    Signature content
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(FileByteSource originalFile, byte[] signature)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return verifySignature(originalFile, signature, null);
    }

    /**
     * Method to Verify a Signature with Original File
     *
     * @param originalFile        Source of the original file
     * @param signature           Signature content
     * @param iCertificateManager Interface to use SDK encryption
     * @return Result of signature verification
     * @throws SignerException
     */
    public final ResultSignatureValidation verifySignature(FileByteSource originalFile, byte[] signature,
			CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());

        return new CmsSignatureValidator().validateBytesWithSource(signature, originalFile, iCertificateManager);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input         Path to original file
     * @param pathSignature Path to file with signature
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        // The shorter overloads all funnel into the five-argument version, filling the absent
        // values with null.
        return addTimeStampToken(input, pathSignature, null, null, null);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input               Path to original file
     * @param pathSignature       Path to file with signature
     * @param iCertificateManager Interface to use SDK encryption
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature,
                       CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return addTimeStampToken(input, pathSignature, null, null, iCertificateManager);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input            Path to original file
     * @param pathSignature    Path to file with signature
     * @param pathDestinationFile Destination of resultant file
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature,
             String pathDestinationFile) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return addTimeStampToken(input, pathSignature, pathDestinationFile, null, null);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input               Path to original file
     * @param pathSignature       Path to file with signature
     * @param pathDestinationFile Destination of resultant file
     * @param iCertificateManager Interface to use SDK encryption
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature,
			String pathDestinationFile, CertificateManager iCertificateManager) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return addTimeStampToken(input, pathSignature, pathDestinationFile, null, iCertificateManager);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input            Path to original file
     * @param pathSignature    Path to file with signature
     * @param pathDestinationFile Destination of resultant file
     * @param location         Signature relationship with input (attached or detached)
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature,
             String pathDestinationFile, SignatureLocation location) throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        return addTimeStampToken(input, pathSignature, pathDestinationFile, location, null);
    }

    /**
     * Method designated to create an timeStamp in a signature attached or detached
     *
     * @param input               Path to original file
     * @param pathSignature       Path to file with signature
     * @param pathDestinationFile Destination of resultant file
     * @param location            Signature relationship with input (attached or detached)
     * @param iCertificateManager Interface to use SDK encryption
     * @return object with result from signature and signature file path.
     * @throws SignerException
     */
    @Override
    public final ResultSignatureGeneration addTimeStampToken(String input, String pathSignature,
             String pathDestinationFile, SignatureLocation location, CertificateManager iCertificateManager)
            throws SignerException {
        if(logger.isTraceEnabled())
        	Utilities.printLogMethod(logger, new Object(){}.getClass().getEnclosingMethod());
        // The time stamp is added through the PKCS#7 message type, while joining uses the CMS
        // type. The certificate manager is not passed on at this step.
        return new CadesSigner().addTimeStamps(PKCS7SignedMessage.class, input, pathSignature,
                pathDestinationFile, location != null ? location : getSignatureLocation());
    }
}
