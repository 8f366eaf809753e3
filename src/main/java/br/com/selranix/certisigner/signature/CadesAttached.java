/*
 * Offers the attached-CMS entry points for co-signing one file or a folder, joining signature
 * files, verifying, extracting embedded content and adding time stamps. Most overloads fill the
 * arguments a caller left out with null or a default and fall through to one fullest overload.
 * That overload hands the work to the inherited signDocument or signFiles, or to a new
 * CadesSigner, CmsSignatureValidator or CmsExtractorService made for that call. The only state
 * kept is what the superclass holds from the constructor: the policy qualifier and the ATTACHED
 * location. Trace logging of each call is guarded, so its reflective lookups run only when trace
 * output is on.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.NoContentInsideCMSException;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.CmsAttachedGenerationInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.cms.CMSSignedMessage;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Generate attached CMS signatures.
 * 
 */
public final class CadesAttached extends Cades implements PolicySignatureInterface, CmsAttachedGenerationInterface {
	
	/**
	 * One logger is shared by all instances; checking isTraceEnabled before logging keeps the
	 * reflection used for trace lines from running when trace is off.
	 */
	private static Logger logger = LoggerFactory.getLogger(CadesAttached.class);

	/**
	 * Package-private, so only code in this package can create instances; the location given to
	 * the superclass is fixed to ATTACHED.
	 */
	CadesAttached(PolicyQualifier policyQualifier) {
		super(policyQualifier, SignatureLocation.ATTACHED);
		
		if (logger.isTraceEnabled()) {
			try {
				// The empty anonymous class exists only so its enclosing constructor can be found
				// by reflection and its parameter types logged; any failure is swallowed, so
				// logging cannot stop construction.
				Utilities.printLogConstructor(logger,new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
				// trace logging is best effort
			}
		}
	}
	
	/**
	 * The cast picks the CommitmentType overload, because a bare null would match both
	 * four-argument versions that take an output file.
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile, String outputFile) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, outputFile, (CommitmentType) null);
	}
	
	/**
	 * The location is carried to the five-argument overload, which does not pass it on.
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile, String outputFile, SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, outputFile, null, signatureLocation);
	}

	/**
	 * Every single-file co-sign overload ends here and goes to the inherited signDocument, so a
	 * co-signature is made by the same routine as a first signature; outputFile may arrive as null
	 * from the shorter forms.
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile, String outputFile,
			CommitmentType commitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return signDocument(certificate, inputFile, outputFile, commitmentType);
	}

	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile, String outputFile, CommitmentType commitmentType,
			SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		// The policy path signs attached, whatever the location.
		return signDocument(certificate, inputFile, outputFile, commitmentType);
	}

	/**
	 * Output file and commitment type both become null; without the casts, two nulls would be
	 * ambiguous among the three four-argument overloads.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, (String) null, (CommitmentType) null);
	}

	/**
	 * Goes to the five-argument form with a null output file, so the location given here is also
	 * dropped there.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile,
			SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, (String) null, null, signatureLocation);
	}

	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile,
			CommitmentType commitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, (String) null, commitmentType);
	}

	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificate, String inputFile,
			CommitmentType commitmentType, SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignDocument(certificate, inputFile, (String) null, commitmentType, signatureLocation);
	}

	/**
	 * For example, coSignMultipleDocuments(cert, "in", "out") becomes (cert, "in", "out", null)
	 * and then (cert, "in", "out", null, ATTACHED) before any file is read.
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath, String outputPath) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, outputPath, (CommitmentType) null);
	}

	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath, String outputPath, SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, outputPath, null, signatureLocation);
	}

	/**
	 * When the caller gives no location, ATTACHED is filled in here rather than left null.
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath, String outputPath,
			CommitmentType commitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, outputPath, commitmentType, SignatureLocation.ATTACHED);
	}

	/**
	 * Only this overload touches the file system; every other batch overload reaches it with null
	 * standing in for what the caller left out.
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath, String outputPath, CommitmentType commitmentType,
			SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		File			folder;
		
		// A missing path and a path to a regular file both fail isDirectory and end in the
		// exception below; a null directoryPath makes the File constructor throw
		// NullPointerException first.
		if ((folder = new File(directoryPath)).isDirectory()) {
			
			// Only the folder's direct entries are listed, and the filter checks names alone, so a
			// subfolder whose name ends in .p7s is accepted too; listFiles returns null if the
			// folder cannot be read, and that null is passed on as is.
			File[] files = folder.listFiles(new FileFilter() {
				@Override
				public final boolean accept(File f) {
					// Lower-casing the name first makes the test case-insensitive: "Doc.P7S" is
					// picked, "doc.p7s.bak" is not.
					if (f.getName().toLowerCase().endsWith(".p7s")) {
						return true;
					} else {
						return false;
					}
				}
			});
			
			// The order of the array is whatever listFiles returns, which the File API does not
			// promise to be sorted.
			return signFiles(certificate, files, outputPath, commitmentType, signatureLocation);
		} else {
			// Thrown before signFiles is called.
			throw new SignerException(30, 0, 0, "Path is not a directory");
		}
	}

	/**
	 * The casts again pick the four-argument overload that takes an output path and a commitment
	 * type.
	 */
	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, (String) null, (CommitmentType) null);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath, SignatureLocation signatureLocation)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, null, null, signatureLocation);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath,
			CommitmentType commitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, null, commitmentType);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificate, String directoryPath,
			CommitmentType commitmentType, SignatureLocation signatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return coSignMultipleDocuments(certificate, directoryPath, null, commitmentType, signatureLocation);
	}

	/**
	 * No certificate manager is given; null is passed on in its place.
	 */
	public final ResultSignatureGeneration joinSignatureFiles(String[] inputFiles, String outputFile, SignatureLocation location)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return joinSignatureFiles(inputFiles, outputFile, location, null);
	}

	public final ResultSignatureGeneration joinSignatureFiles(String[] inputFiles, String outputFile, SignatureLocation location,
			CertificateManager certificateManager) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		// A new CadesSigner is made for each call, so nothing carries over from one join to the
		// next.
		return new CadesSigner().joinAttachedSignatures(CMSSignedMessage.class, inputFiles, outputFile, location, certificateManager);
	}

	/**
	 * A non-null signBytes means the file is checked against those signature bytes; null, as sent
	 * by the one-argument form, means the file is validated by itself.
	 */
	public final ResultSignatureValidation verifySignature(String path, byte[] signBytes) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		if (signBytes != null) {
			return new CmsSignatureValidator().validateFileWithSignature(path, signBytes);
		} else {
			return new CmsSignatureValidator().validateFile(path);
		}
	}

	/**
	 * Callers with a literal null must cast it, since verifySignature(null) matches both this and
	 * the byte[] version.
	 */
	public final ResultSignatureValidation verifySignature(String path) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return verifySignature(path, null);
	}

	/**
	 * The bytes go straight to a new validator without touching the file system.
	 */
	public final ResultSignatureValidation verifySignature(byte[] fileBytes) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return new CmsSignatureValidator().validateBytes(fileBytes);
	}

	/**
	 * Unlike the other methods it writes no trace line; NoContentInsideCMSException is declared
	 * apart from SignerException, so callers can catch the case of a signature with no embedded
	 * content on its own.
	 */
	public final void extractContentPkcs7(String inputFile, String outputFile)
			throws NoContentInsideCMSException, SignerException {
		
		CmsExtractorService extractorService = new CmsExtractorService();
		
		extractorService.extractContent(inputFile, outputFile);
	}

	/**
	 * Output file, location and certificate manager all become null.
	 */
	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return addTimeStampToken(inputFile, null, null, null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile, CertificateManager certificateManager)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return addTimeStampToken(inputFile, null, null, certificateManager);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile, String outputFile) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return addTimeStampToken(inputFile, outputFile, null, null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile, String outputFile, CertificateManager certificateManager)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return addTimeStampToken(inputFile, outputFile, null, certificateManager);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile, String outputFile, SignatureLocation location) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return addTimeStampToken(inputFile, outputFile, location, null);
	}

	/**
	 * Every time-stamp overload ends here; the work goes to a new CadesSigner, and the input file,
	 * output file and location are passed through unchanged.
	 */
	@Override
	public final ResultSignatureGeneration addTimeStampToken(String inputFile, String outputFile, SignatureLocation location, CertificateManager certificateManager)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
		}
		
		return new CadesSigner().addTimeStamps(CMSSignedMessage.class, null, inputFile, outputFile, location);
	}

}
