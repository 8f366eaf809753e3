/*
 * Offers detached CMS operations: co-signing one document or a whole directory, joining separate
 * signature files, verifying signatures given as paths, bytes or a byte source, and adding
 * timestamp tokens. Most public overloads only fill absent arguments with null or a default and
 * forward to a fuller overload. Each family ends in one method that hands the work to a
 * collaborator: CoSignatureDispatcher for co-signing, CmsSignatureProcessor for joins and
 * timestamps, and CmsValidator for verification. Nearly every method first writes a trace log of
 * its own signature, but only when trace is enabled.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.generation.CmsDetachedGenerationInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final, with a package-private constructor, so instances can only be created by code in this
 * package.
 */
public final class CmsDetached extends Cms implements
		CmsDetachedGenerationInterface {
	/**
	 * SLF4J logger instance.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(CmsDetached.class);

	/**
	 * Constructor
	 */
	CmsDetached() {
		// Fixes the format to DETACHED for this instance and passes Cms a display name in English
		// and one in Portuguese.
		super("Basic CMS Signature", "Assinatura CMS Básica",
				SignatureLocation.DETACHED);

		// The anonymous Object subclass exists only so getEnclosingConstructor can report this
		// constructor's parameter types. Any reflection failure is swallowed because it affects
		// nothing but logging.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger,
						new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (Exception e) {
				// Do nothing, it was only logging
			}
		}
	}

	/**
	 * Shortest form, with no destination, commitment type or location. It forwards nulls to the
	 * six-argument overload, which reaches the dispatcher.
	 */
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignDocument(certificate, originalPath, signedPath,
				(String) null, (CommitmentType) null, (SignatureLocation) null);
	}

	/**
	 * Supplies a null destination and commitment type and keeps the caller's location.
	 */
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final SignatureLocation signatureLocation)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignDocument(certificate, originalPath, signedPath,
				(String) null, (CommitmentType) null, signatureLocation);
	}

	/**
	 * Skips the delegation chain and calls the dispatcher directly, with no destination and no
	 * location.
	 */
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final CommitmentType commitmentType)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// The dispatcher picks a signer from the certificate's repository interface. This object
		// is passed as the signature format and the raw certificate is unwrapped here, so
		// certificate must not be null.
		return new CoSignatureDispatcher()
				.create(
						certificate
								.getRepositoryInterface())
				.signDocument(this, originalPath, signedPath,
						(String) null, certificate.getCertificate(),
						(SignatureLocation) null);
	}

	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final CommitmentType commitmentType,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return new CoSignatureDispatcher()
				.create(
						certificate
								.getRepositoryInterface())
				.signDocument(this, originalPath, signedPath,
						(String) null, certificate.getCertificate(),
						signatureLocation);
	}

	/**
	 * Destination-aware entry point that forwards a null commitment type and a null location.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final String destinationPath)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignDocument(certificate, originalPath, signedPath,
				destinationPath, (CommitmentType) null, (SignatureLocation) null);
	}

	/**
	 * Keeps the given location and forwards a null commitment type.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final String destinationPath,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignDocument(certificate, originalPath, signedPath,
				destinationPath, (CommitmentType) null, signatureLocation);
	}

	/**
	 * Goes straight to the dispatcher with the destination and a null location.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final String destinationPath,
			final CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return new CoSignatureDispatcher()
				.create(
						certificate
								.getRepositoryInterface())
				.signDocument(this, originalPath, signedPath,
						destinationPath, certificate.getCertificate(),
						(SignatureLocation) null);
	}

	/**
	 * Final co-sign step for a single document. coSignMultipleDocuments calls it once for each
	 * matched pair of files.
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(
			final Certificate certificate, final String originalPath,
			final String signedPath, final String destinationPath,
			final CommitmentType commitmentType,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return new CoSignatureDispatcher()
				.create(
						certificate
								.getRepositoryInterface())
				.signDocument(this, originalPath, signedPath,
						destinationPath, certificate.getCertificate(),
						signatureLocation);
	}

	/**
	 * Each directory overload ends in the six-argument version, which pairs signed files with
	 * originals and co-signs them one at a time.
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, (String) null, (CommitmentType) null,
				(SignatureLocation) null);
	}

	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final SignatureLocation signatureLocation)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, (String) null, (CommitmentType) null,
				signatureLocation);
	}

	/**
	 * Goes through the five-argument overload with a null destination, and that overload then
	 * supplies the null location.
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final CommitmentType commitmentType)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, (String) null, commitmentType);
	}

	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final CommitmentType commitmentType,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, (String) null, commitmentType,
				signatureLocation);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final String destinationFilesPath)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, destinationFilesPath, (CommitmentType) null,
				(SignatureLocation) null);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final String destinationFilesPath,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, destinationFilesPath, (CommitmentType) null,
				signatureLocation);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final String destinationFilesPath,
			final CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.coSignMultipleDocuments(certificate, originalFilesPath,
				signedFilesPath, destinationFilesPath, commitmentType,
				(SignatureLocation) null);
	}

	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(
			final Certificate certificate, final String originalFilesPath,
			final String signedFilesPath, final String destinationFilesPath,
			final CommitmentType commitmentType,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// The File objects are built before any validation, so signedFilesPath is used here before
		// its null check below.
		final File signedDirectory = new File(signedFilesPath);
		final File originalDirectory = new File(originalFilesPath);

		// Each directory argument that is given must be an existing directory, and all three
		// checks use code 29. A null destination is allowed and is passed on as null to every
		// co-sign call.
		if ((originalFilesPath != null)
				&& (new File(originalFilesPath).isDirectory() == false)) {
			throw new SignerException(29, 0, 0,
					"Original Directory Files path is not a directory");
		}

		if ((signedFilesPath != null)
				&& (new File(signedFilesPath).isDirectory() == false)) {
			throw new SignerException(29, 0, 0,
					"Signed Directory Files path is not a directory");
		}

		if ((destinationFilesPath != null)
				&& (new File(destinationFilesPath).isDirectory() == false)) {
			throw new SignerException(29, 0, 0,
					"Destination path is not a directory");
		}

		// Holds the index of the original that matches the current signed file, or -1 when there
		// is none.
		int positionFound = -1;

		final ArrayList<ResultSignatureGeneration> resultArray =
				new ArrayList<ResultSignatureGeneration>();

		if (signedDirectory.isDirectory()) {
			final File[] signedFiles = signedDirectory.listFiles();
			final File[] originalFiles = originalDirectory.listFiles();

			// Only regular files directly inside the signed directory are processed;
			// subdirectories are not descended into.
			for (int i = 0; i < signedFiles.length; i++) {
				if (signedFiles[i].isFile()) {
					// Finding the original file that matches the signed file
					positionFound = -1;
					// Files are paired by name prefix, so signed "report.pdf.p7s" matches original
					// "report.pdf". The first original in listFiles order whose name is a prefix
					// wins. File.listFiles guarantees no order, so if both "report" and
					// "report.pdf" exist, either may be chosen.
					for (int j = 0; j < originalFiles.length; j++) {
						if (signedFiles[i].getName().startsWith(originalFiles[j].getName())) {
							positionFound = j;
							break;
						}
					}

					// A signed file with no matching original is logged at info level and skipped,
					// and it produces no entry in the results.
					if (positionFound == -1) {
						logger.info("File {} not found.. Trying the next one", signedFiles[i].getName());
						continue;
					}

					// A failure on one pair is logged and swallowed so the remaining files are
					// still processed. The returned array therefore holds only successes, in
					// signed-directory listing order, and can be shorter than the file count or
					// even empty.
					try {
						resultArray.add(
								this.coSignDocument(
										certificate,
										originalFiles[positionFound].getAbsolutePath(),
										signedFiles[i].getAbsolutePath(),
										destinationFilesPath,
										commitmentType,
										signatureLocation));
					} catch (SignerException e) {
						logger.info(
								"Error signing document: {}",
								signedFiles[i].getAbsolutePath()
						);
						logger.error(e.getMessage(), e);
					}
				}
			}

			// Passing a presized array lets toArray fill it without allocating another one.
			return resultArray.toArray(new ResultSignatureGeneration[resultArray.size()]);
		} else {
			throw new SignerException(29, 0, 0,
					"Path is not a directory");
		}
	}

	/**
	 * Forwards a null certificate manager.
	 */
	public final ResultSignatureGeneration joinSignatureFiles(
			final String originalFilePath,
			final String[] signaturePaths,
			final String signedPath,
			final SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.joinSignatureFiles(originalFilePath, signaturePaths, signedPath, signatureLocation, null);
	}

	public final ResultSignatureGeneration joinSignatureFiles(
			final String originalFilePath,
			final String[] signaturePaths,
			final String signedPath,
			final SignatureLocation signatureLocation,
      final CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// Only ATTACHED and DETACHED are accepted, and the error uses code 0. The location is
		// dereferenced here, so it must not be null.
		if (signatureLocation.equals(SignatureLocation.ENVELOPED)
				|| signatureLocation
						.equals(SignatureLocation.ENVELOPING)) {
			throw new SignerException(0, 0, 0,
					"Join Signatures method only permits ATTACHED or DETACHED locations.");
		}

		if (originalFilePath == null) {
			// Without an original file, only the signature files are joined
			return new CmsSignatureProcessor()
					.joinAttachedSignatures(
							PKCS7SignedMessage.class, signaturePaths,
							signedPath, signatureLocation, certificateManager);
		}

		// With an original file, the signatures are joined as detached signatures over that
		// content.
		return new CmsSignatureProcessor()
				.joinDetachedSignatures(
						PKCS7SignedMessage.class, originalFilePath,
						signaturePaths, signedPath,
						signatureLocation, certificateManager);
	}

	/**
	 * Path-based verification that passes a null certificate manager.
	 */
	public final ResultSignatureValidation verifySignature(
			final String signaturePath, final String originalFilePath)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.verifySignature(signaturePath, originalFilePath, (CertificateManager) null);
	}

	/**
	 * Overload for signature bytes held in memory; note that the original path comes first in the
	 * parameter list.
	 */
	public final ResultSignatureValidation verifySignature(
			final String originalFilePath, final byte[] signatureBytes) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// Given signature bytes, the validator reads the file in the first slot as their content.
		return this.verifySignature(originalFilePath, (String) null, null, signatureBytes);
	}

	/**
	 * This overload does no trace logging of its own. It adds null signature bytes and relies on
	 * the four-argument form to log.
	 */
	public final ResultSignatureValidation verifySignature(
			final String signaturePath,
			final String originalFilePath, final CertificateManager certificateManager) throws SignerException {
		return this.verifySignature(signaturePath, originalFilePath, certificateManager, null);
	}

	public final ResultSignatureValidation verifySignature(
			final String signaturePath,
			final String originalFilePath,
			final CertificateManager certificateManager,
			final byte[] signatureBytes) throws SignerException {
        if (logger.isTraceEnabled()) {
            Utilities.printLogMethod( logger, new Object() {}.getClass().getEnclosingMethod());
        }

        // Every path-based and byte-signature verification in this class ends in this single
        // validator call.
        return new CmsValidator().validateFileWithSignature(
                signaturePath,
                originalFilePath,
                certificateManager,
                signatureBytes);
	}

	public final ResultSignatureValidation verifySignature(
			final byte[] originalByte, final byte[] signedByte)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// Unlike the FileByteSource form, this one fills in the default certificate manager of the
		// reliable certificates repository instead of null.
		return this.verifySignature(
				originalByte,
				signedByte,
				RepositoryServiceFactory
						.getReliableCertificatesRepositoryInstance()
						.getDefaultCertificateManager());
	}

	public final ResultSignatureValidation verifySignature(
			final byte[] originalByte, final byte[] signedByte,
			final CertificateManager certificateManager)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		// validateBytesWithOriginal takes the signed bytes first, so the argument order is swapped
		// relative to this method's parameters.
		return new CmsValidator().validateBytesWithOriginal(
				signedByte,
				originalByte,
				certificateManager);
	}

	public final ResultSignatureValidation verifySignature(
			final FileByteSource originalFileContent, final byte[] signedByte)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// Forwards a null certificate manager to the three-argument form.
		return this.verifySignature(originalFileContent, signedByte, null);
	}

	public final ResultSignatureValidation verifySignature(
			final FileByteSource originalFileContent, final byte[] signedByte,
			final CertificateManager certificateManager)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The signed bytes again come first, before the original content source.
		return new CmsValidator().validateBytesWithSource(
				signedByte,
				originalFileContent, certificateManager);
	}

	/**
	 * The timestamp overloads default the location to getSignatureLocation() and the destination
	 * and certificate manager to null. All of them then end in the five-argument form.
	 */
	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath, final String signedPath)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.addTimeStampToken(
				originalFilePath, signedPath, null,
				this.getSignatureLocation(), null);
	}


	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath,
			final String signedPath,
			final CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object() {}.getClass().getEnclosingMethod());
		}

		return this.addTimeStampToken(
				originalFilePath, signedPath, null,
				this.getSignatureLocation(), certificateManager);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath,
			final String signedPath,
			final String destinationPath)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.addTimeStampToken(
				originalFilePath, signedPath, destinationPath,
				this.getSignatureLocation(), null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath,
			final String signedPath,
			final String destinationPath,
			final CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod( logger, new Object() {}.getClass().getEnclosingMethod());
		}

		return this.addTimeStampToken(
				originalFilePath, signedPath, destinationPath,
				this.getSignatureLocation(), certificateManager);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath,
			final String signedPath,
			final String destinationPath,
			final SignatureLocation signatureLocation)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		return this.addTimeStampToken(
				originalFilePath, signedPath, destinationPath,
				signatureLocation, null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(
			final String originalFilePath,
			final String signedPath,
			final String destinationPath,
			final SignatureLocation signatureLocation,
			final CertificateManager certificateManager)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(
					logger,
					new Object() {
					}.getClass().getEnclosingMethod());
		}

		// The processor is built here with a null argument, unlike the no-argument instance used
		// for joins. The signed file is processed as a PKCS7SignedMessage.
		return new CmsSignatureProcessor(null).addTimeStamps(
				PKCS7SignedMessage.class, originalFilePath,
				signedPath, destinationPath,
				signatureLocation);
	}

}
