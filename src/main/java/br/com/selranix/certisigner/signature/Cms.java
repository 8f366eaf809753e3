/*
 * Abstract CMS signing front end whose public methods mostly build a fresh CmsSignatureProcessor,
 * bound to the certificate's repository interface when a certificate is given, and forward their
 * arguments to it. Apart from the static logger and the location held by the superclass, no state
 * is shared between calls. Split signing runs in two steps: generateSignaturePackage produces the
 * signed-attribute bytes to be signed elsewhere, and complementDocument later combines the
 * returned signature, signing time and timestamp token into a PKCS#7 structure or a joined
 * signature file. Batch signing flows from signMultipleDocuments through signFiles into the
 * five-argument signDocument. getSigners, isCms and isDetached inspect existing signatures.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CertificateList;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositorySignerInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.CmsGenerationInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.pkcs.pkcs7.PKCS7Message;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.pkcs.pkcs7.SignerInformation;
import br.com.esec.pkix.x509.X509CertificateImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete subclasses fix the format type and name through the package-private constructor; the
 * signing logic itself sits in CmsSignatureProcessor.
 */
public abstract class Cms extends Signature implements CmsGenerationInterface {

	/**
	 * Shared by every instance; each method checks isTraceEnabled first so the reflective method
	 * lookup only runs when trace logging is on.
	 */
	private static Logger logger = LoggerFactory.getLogger(Cms.class);

	/**
	 * Any exception from the reflective constructor lookup is swallowed, so trace logging can
	 * never make construction fail.
	 */
	Cms(String pFormatType, String pFormatName, SignatureLocation pSignatureLocation) {
		super(pFormatType, pFormatName, pSignatureLocation);

		if (logger.isTraceEnabled()) {
			try {
				// The anonymous subclass exists only so getEnclosingConstructor can report this
				// constructor's parameter types.
				Object aObject = new Object() {};
				Utilities.printLogConstructor(logger, aObject.getClass().getEnclosingConstructor()
						.getParameterTypes());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The second argument to signDocumentWithOptions is always null here, and the location comes
	 * from the superclass rather than from a parameter.
	 */
	public ResultSignatureGeneration complementDocument(Certificate pCertificateObj, String pDocumentPath,
			String pDestinyDocumentPath, CommitmentType pCommitmentType, long pSignTime,
			byte[] pSignedAttributes, byte[] pTimeStampToken) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		return (new CmsSignatureProcessor(pCertificateObj.getRepositoryInterface()))
				.signDocumentWithOptions(this, null, pDocumentPath, pDestinyDocumentPath, pCertificateObj.getCertificate(), getSignatureLocation(), pSignTime, pSignedAttributes, pTimeStampToken);
	}

	/**
	 * pPreviousSignature carries the encoded signed attributes from the first step; the processor
	 * adds the signer certificate, signing time and timestamp token to build the PKCS#7 bytes.
	 */
	public byte[] complementDocument(Certificate pCertificateObj, String pDocumentPath,
			byte[] pPreviousSignature, CommitmentType pCommitmentType, long pSignTime,
			byte[] pTimeStampToken) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		CmsSignatureProcessor cmsProcessor = new CmsSignatureProcessor(pCertificateObj.getRepositoryInterface());
		return cmsProcessor.buildPkcs7Signature(pCertificateObj.getCertificate(), pPreviousSignature, pSignTime, pTimeStampToken);
	}

	/**
	 * String form of the complement step: the certificate, signature and token arrive as Base64
	 * text and the time as decimal text. Every failure, parsing included, is rethrown as
	 * SignerException(33, 1, 2).
	 */
	public byte[] complementDocument(String pCertificate, String pDocumentPath, String pPreviousSignature,
			String pSignTime, String pTimeStampToken) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		try {
			byte[] signingCert = Base64.decodeBase64(pCertificate);
			X509Certificate certificate = new X509CertificateImpl(signingCert);
			
			// The path is URL-decoded as UTF-8, so "my%20doc.pdf" becomes "my doc.pdf".
			pDocumentPath = URLDecoder.decode(pDocumentPath, "UTF-8");
			byte[] encodedSignedAttributes = Base64.decodeBase64(pPreviousSignature.getBytes());
			// Text such as "abc" throws NumberFormatException, which the catch below wraps.
			Long signTime = Long.parseLong(pSignTime);
			byte[] tsaTokenValue = Base64.decodeBase64(pTimeStampToken.getBytes());
			
			// The certificate is registered under a free alias so the repository-backed processor
			// can resolve it like any locally held certificate.
			RepositorySignerInterface repo = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
			String alias = repo.getFreeAliasForUse();
			repo.addCertificate(alias, certificate);
			
			ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
			certList.add(certificate);
			
			// A one-element list is built only so the repository-bound Certificate wrapper can be
			// taken from index 0.
			Certificate cert = new CertificateList(repo, certList).getCertificate(0);
			
			CmsSignatureProcessor cmsProcessor = new CmsSignatureProcessor(cert.getRepositoryInterface());
			
			return cmsProcessor.buildPkcs7Signature(cert.getCertificate(), encodedSignedAttributes, signTime, tsaTokenValue);
		} catch (Exception e) {
			throw new SignerException(33, 1, 2, e.getMessage(), e);
		}
	}
	
	/**
	 * Writes the decoded signature to a temp file, moves any existing document out of the way,
	 * joins them into a detached signature, and returns whether the joined result is valid.
	 */
	public boolean complementDocument(String pDocumentPath, String pSignedDocName, String pPreviousSignature) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		try {
			byte[] previousSignatureBytes = Base64.decodeBase64(pPreviousSignature.getBytes());
			
			// Created in the JVM's default temp directory with a generated unique name.
			File tempFile = File.createTempFile("certisigner", ".tmp");
			FileOutputStream fos = new FileOutputStream(tempFile);
			fos.write(previousSignatureBytes);
			fos.flush();
			fos.close();

			List<String> filesList = new ArrayList<String>();
			filesList.add(tempFile.getAbsolutePath());
			
			String tmpPath = null;
			File documentFileTmp = null;
			File documentFile = new File(pDocumentPath);
			if(documentFile.exists()) {
				// Move the original document into a backup directory beside it
				String nameTmp = File.createTempFile(documentFile.getName() + ".", ".bkp").getName();
				tmpPath = documentFile.getAbsolutePath().replace(documentFile.getName(), "")
						+ nameTmp;
				new File(tmpPath).mkdir();
				String tmpFilePath = tmpPath + File.separator + documentFile.getName();
				
				// Moving the original frees pDocumentPath, which joinSignatureFiles takes as its
				// output path.
				documentFile.renameTo(new File(tmpFilePath));
				documentFileTmp = new File(tmpFilePath);
				filesList.add(tmpFilePath);
			}
			
			// Order matters: the signature temp file comes first, followed by the moved document
			// when one existed.
			String[] fileList = filesList.toArray(new String[filesList.size()]);
			
			boolean valid;
			try {
				valid = CryptoProcess.CMS_Detached.joinSignatureFiles(pSignedDocName, fileList,
						pDocumentPath, getSignatureLocation()).isValid();
			} catch (Exception e) {
				// Undo the move so the original document is back at its path before the error
				// propagates.
				if(documentFileTmp != null) {
					documentFileTmp.renameTo(documentFile);
					new File(tmpPath).delete();
				}
				// Rethrown here, then wrapped by the outer catch into SignerException(33, 1, 2).
				throw e;
			}
			
			// Cleanup runs only on success; if joinSignatureFiles throws, the original document is
			// moved back to its path and the temp signature file is left on disk.
			tempFile.delete();
			if(documentFileTmp != null) {
				documentFileTmp.delete();
				new File(tmpPath).delete();
			}
			
			// Reached only when joinSignatureFiles returned normally.
			return valid;
		} catch (Exception e) {
			throw new SignerException(33, 1, 2, e.getMessage(), e);
		}
	}
	
	/**
	 * Remote first step: the processor is created without a repository and encodes signed
	 * attributes around the given certificate hash and signing time.
	 */
	public byte[] generateSignaturePackage(byte[] pSignHashFromCert, String pCommitmentType, Long pSignTime) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		CmsSignatureProcessor cmsProcess = new CmsSignatureProcessor();
		return cmsProcess.encodeSignedAttributes(pSignHashFromCert, pSignTime);
	}

	/**
	 * Same as the six-argument form with no timestamp token.
	 */
	public byte[] generateSignaturePackage(Certificate pCertificate, String pDocumentPath, String pN, CommitmentType pCommitmentType, Long pSignTime) throws SignerException {
		return generateSignaturePackage(pCertificate, pDocumentPath, pN, pCommitmentType, pSignTime, null);
	}
	
	/**
	 * A path is opened as a file only when it ends in ".p7s", compared case-insensitively (so
	 * "a.P7S" qualifies). That file must exist or error 31 is thrown; for any other path the
	 * processor receives a null document.
	 */
	public byte[] generateSignaturePackage(Certificate pCertificate, String pDocumentPath, String pN, CommitmentType pCommitmentType, Long pSignTime, byte[] pTimeStampToken) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		File pDocument = null;
		if (pDocumentPath != null && pDocumentPath.toLowerCase().endsWith(".p7s")) {
			pDocument = new File(pDocumentPath);

			if (pDocument.exists() == false) {
				throw new SignerException(31, 0, 0, "Original document does not exist: " + pDocumentPath);
			}
		}
		
		CmsSignatureProcessor cmsProcessor = new CmsSignatureProcessor(pCertificate.getRepositoryInterface());
		return cmsProcessor.getSignedAttributesBytes(pDocument, pCertificate.getCertificate(), pSignTime, pTimeStampToken);
	}
	
	/**
	 * Resolves through the four-argument overload with no destination and no commitment type.
	 */
	@Override
	public ResultSignatureGeneration signDocument(Certificate pCertificateObj, String pDocumentPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		return signDocument(pCertificateObj, pDocumentPath, null, null);
	}

	/**
	 * Passes a null SignatureLocation, unlike signFiles, which supplies one explicitly.
	 */
	@Override
	public ResultSignatureGeneration signDocument(Certificate pCertificateObj, String pDocumentPath, String pDestinyDocumentPath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		return (new CmsSignatureProcessor(pCertificateObj.getRepositoryInterface())).signDocument(
				this, null, pDocumentPath, pDestinyDocumentPath, pCertificateObj.getCertificate(), null);
	}

	/**
	 * Forwards the same arguments as the three-argument overload; pCommitmentType is not passed to
	 * the processor.
	 */
	@Override
	public ResultSignatureGeneration signDocument(Certificate pCertificateObj, String pDocumentPath,
			String pDestinyDocumentPath, CommitmentType pCommitmentType) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		return (new CmsSignatureProcessor(pCertificateObj.getRepositoryInterface())).signDocument(this, null, pDocumentPath,
				pDestinyDocumentPath, pCertificateObj.getCertificate(), null);
	}

	/**
	 * Entry point used by signFiles, the only overload that lets the caller set the signature
	 * location.
	 */
	public ResultSignatureGeneration signDocument(Certificate pCertificateObj, String pDocumentPath, String pDestinyDocumentPath,
												  CommitmentType pCommitmentType, SignatureLocation pSignatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}

		return (new CmsSignatureProcessor(pCertificateObj.getRepositoryInterface())).signDocument(this, null, pDocumentPath,
				pDestinyDocumentPath, pCertificateObj.getCertificate(), pSignatureLocation);
	}
	
	/**
	 * Delegates with a null destination, so the processor is given only the source path.
	 */
	@Override
	public ResultSignatureGeneration signDocument(Certificate pCertificateObj, String pDocumentPath, CommitmentType pCommitmentType)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		return signDocument(pCertificateObj, pDocumentPath, null, pCommitmentType);
	}
	
	/**
	 * Fixes the location to null for callers that do not choose one.
	 */
	final ResultSignatureGeneration[] signFiles(Certificate cert, File[] fileList,
			String directory, CommitmentType commitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		return signFiles(cert, fileList, directory, commitmentType, null);
	}
	
	/**
	 * A non-null destination must already be a directory (error 28); null passes straight through
	 * to signDocument.
	 */
	ResultSignatureGeneration[] signFiles(Certificate cert, File[] fileList,
			String directory, CommitmentType commitmentType, SignatureLocation pSignatureLocation) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		if (directory != null && !(new File(directory).isDirectory())) {
			throw new SignerException(28, 0, 0, 
			"Destination path is not a directory");
		}
		
		ArrayList<ResultSignatureGeneration> res = new ArrayList<ResultSignatureGeneration>();
	
		for (int i = 0; i < fileList.length; i++) {
			// Only regular files are signed, so subdirectories and other entries are skipped and
			// the listing is not recursive.
			if (fileList[i].isFile()) {
				try {
					res.add(signDocument(cert, fileList[i].getAbsolutePath(), directory, commitmentType, pSignatureLocation));
				} catch (SignerException e) {
					// Per-file failures are logged and dropped, so three files with one failure
					// yield two results and the array may be shorter than the input.
					logger.info("Error signing document: {}", fileList[i].getAbsolutePath());
					logger.error(e.getMessage(), e);
				}
			}
		}
		
		return res.toArray(new ResultSignatureGeneration[res.size()]);
	}
	
	/**
	 * Same as the four-argument form with no destination directory.
	 */
	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate pCertificateObj, String pDirectoryPath,
			CommitmentType pCommitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		return signMultipleDocuments(pCertificateObj, pDirectoryPath, null, pCommitmentType);
	}
	
	/**
	 * Checks the source path (error 27) before listing it; the destination check happens later, in
	 * signFiles.
	 */
	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate pCertificateObj, String pDirectoryPath,
			String pDestinyDirectoryPath, CommitmentType pCommitmentType) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		File directory = new File(pDirectoryPath);		
		if(directory.isDirectory()) {
			// directory.listFiles() is passed straight to signFiles and gives no particular order,
			// so the results need not follow file names.
			return signFiles(pCertificateObj, directory.listFiles(), pDestinyDirectoryPath, pCommitmentType);
		} else {
			throw new SignerException(27, 0, 0, 
			"Path is not a directory");
		}
	}

	/**
	 * Neither destination nor commitment type is set.
	 */
	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate pCertificateObj, String pDirectoryPath)
			throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		return signMultipleDocuments(pCertificateObj, pDirectoryPath, null, null);
	}

	/**
	 * Destination only; the commitment type is left null.
	 */
	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate pCertificateObj, String pDirectoryPath,
			String pDestinyDirectoryPath) throws SignerException {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		return signMultipleDocuments(pCertificateObj, pDirectoryPath, pDestinyDirectoryPath, null);
	}

	/**
	 * Returns one certificate per SignerInformation, at the same index, or null when parsing fails
	 * with a GeneralSecurityException.
	 */
	public X509Certificate[] getSigners(byte[] docBytes) {
		
		if (logger.isTraceEnabled()) {
			Object aObject = new Object() {};
			Utilities.printLogMethod(logger, aObject.getClass().getEnclosingMethod());
		}
		
		PKCS7SignedMessage signedMessage = null;
		ByteArrayByteSource byteArray = new ByteArrayByteSource(docBytes);
		X509Certificate[] certificates = null;
	
		try {
			signedMessage = (PKCS7SignedMessage) PKCS7Message.getInstance(byteArray);
			// The signers' certificates, in signer order: the message's certificate set has no order.
			certificates = new X509CertificateImpl[signedMessage.getSignerInformation().size()];
			for (int i = 0; i < certificates.length; i++) {
				SignerInformation signer = (SignerInformation) signedMessage.getSignerInformation(i);
				// Each signer's certificate is matched by the serial number and issuer that the
				// SignerInformation records.
				certificates[i] = SignatureProcessor.findSignerCertificate(signer.getSerialNumber(), signer.getIssuer(), signedMessage);
			}
		} catch (GeneralSecurityException e) {
			logger.error(e.getMessage(), e);
		}
		
		return certificates;
		
	}

	/**
	 * Uses a processor without a repository, because only the file at signPath is examined.
	 */
	public boolean isCms(String signPath) throws SignerException {
		return (new CmsSignatureProcessor()).isSignatureFile(signPath);
	}

	/**
	 * Like isCms, this delegates the file inspection to a repository-less processor.
	 */
	public boolean isDetached(String signPath) throws SignerException {
		return (new CmsSignatureProcessor()).isDetachedFile(signPath);
	}

}
