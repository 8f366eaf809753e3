/*
 * Signs a PDF in two phases. First, prepareDigest opens the input with a PdfStamper, sets up the
 * appearance and the signature dictionary, and reserves the Contents hole through preClose. It
 * then hashes the signed byte range and hands the hash to CmsSignatureProcessor to build the data
 * to be signed. Second, sign either encodes an externally produced signature value or lets the CMS
 * processor sign the hash itself, records signer details, and closeDocument writes the padded
 * signature into the hole. The fields signatureAppearance, cmsGenerator and digest carry state
 * between the phases, and reset clears the first two so the next document is prepared again.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.Information;
import br.com.selranix.certisigner.bean.PdfCertificationLevelEnum;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkcs.pkcs7.PKCS7MessageException;
import br.com.esec.sdk.device.CertificateAndKey;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignatureGenerator extends SignatureProcessor {

	private static Logger logger = LoggerFactory.getLogger(SignatureGenerator.class);

	private PdfSignatureAppearance signatureAppearance;

	private CmsSignatureProcessor cmsGenerator;

	/**
	 * Hash of the PDF byte range, computed in prepareDigest; sign passes it to signHashDetached
	 * when no external signature value is supplied.
	 */
	private byte[] digest;

	/**
	 * Taken when the generator is built and only exposed through getCalendar; the sign date
	 * written into the PDF is a separate Calendar set in prepareDigest.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * prepareDigest sets the processed path and sign adds details; reset does not clear this
	 * object, so details from earlier sign calls on the same instance remain in it.
	 */
	private ResultSignatureGeneration resultSignatureGeneration = new ResultSignatureGeneration();
	
	SignatureGenerator(RepositoryInterface repositoryInterface) throws SignerException {
		// The anonymous Object subclass gives access to the enclosing constructor for trace
		// logging; any failure there is swallowed so logging cannot stop construction.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}
				.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}

		this.repositoryInterface = repositoryInterface;
	}

	/**
	 * 
	 * Method used to generate document hash to be signed.
	 * 
	 * @param input Original document path.
	 * @param output Final document directory path.
	 * @param certificate The certificate of the signer.
	 * @param certificationLevel The certification level of the signature.
	 * @param (facultative) visibleSignature The displayed text information to
	 *            the user
	 * 
	 * @return The data to be signed, built from the document digest.
	 * @throws SignerException
	 */
	public final byte[] prepareDigest(String input, String output, X509Certificate certificate
			, PdfCertificationLevelEnum certificationLevel, String visibleSignature, String reason
			, String location, String contact
	) throws SignerException
	{
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}

		File file = null;
		if (!(file = new File(input)).exists()) {
			throw new SignerException(31, 0, 0,
					"Original document does not exist: " + input);
		}

		String outputFile = null;
		// With no output, "/docs/a.pdf" becomes "/docs/a_signed.pdf" next to the input.
		if (output == null || output.equalsIgnoreCase("")) {
			outputFile = input.replace(".pdf", "") + "_signed.pdf";
		} else {
			File outputDir = new File(output);
			// A directory output keeps the input's file name inside it; any other value is used as
			// the full output file path.
			if (outputDir.isDirectory()) {
				outputFile = output + File.separatorChar + file.getName();
				// The folder holding the input gets the default name, so the input is kept.
				if (new File(outputFile).getAbsoluteFile().equals(file.getAbsoluteFile()))
					outputFile = input.replace(".pdf", "") + "_signed.pdf";
			} else {
				outputFile = output;
			}
		}

		// Removes an existing file with the input's name under the output path, unless that path
		// resolves to the input itself.
		File fileresult = new File(output + File.separatorChar + file.getName());
		if (fileresult.exists() && !fileresult.getAbsoluteFile().equals(file.getAbsoluteFile())) {
			fileresult.delete();
		}

		resultSignatureGeneration.setProcessedFilePath(outputFile);

		PdfReader pdfReader = null;

		try {
			// A first failure is retried with an empty owner password; if that also fails, the
			// document is reported as password protected.
			pdfReader = new PdfReader(input);
		} catch (Exception e) {
			try {
				pdfReader = new PdfReader(input, new byte[0]);
			} catch (Exception e1) {
				throw new SignerException(0, 0, 0, "The current pdf is password protected and cannot be signed.");
			}
		}

		FileOutputStream fout = null;
		try {
			// The stamper writes into this stream, and the file is only complete once
			// closeDocument closes the appearance.
			fout = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e3) {
			throw new SignerException(0, 0, 0, "File not Found while setting output pdf file");
		}

		// preserve original document signature
		AcroFields af = pdfReader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		pdfReader.isOpenedWithFullPermissions();
		int numberOfSignaturesExisting = names.size();
		PdfStamper pdfStamper = null;

		try {
			// With no prior signatures a plain stamp is used; otherwise append mode (the true
			// flag) adds an incremental revision, so earlier signed bytes stay unchanged. The '\0'
			// keeps the original PDF version.
			if (names.size() == 0) {
				pdfStamper = PdfStamper.createSignature(pdfReader, fout, '\0');
			} else {
				pdfStamper = PdfStamper.createSignature(pdfReader, fout, '\0',
						null, true);
			}
		} catch (DocumentException e) {
			throw new SignerException(0, 0, 0, "Error while trying to open Pdf file");
		} catch (IOException e) {
			throw new SignerException(0, 0, 0, "I/O Error while trying to open Pdf file: " + e.getLocalizedMessage());
		}

		signatureAppearance = pdfStamper.getSignatureAppearance();

		// This date feeds the visible text, the signature dictionary and the CMS signed data, so
		// all of them agree.
		signatureAppearance.setSignDate(Calendar.getInstance());

		if (visibleSignature != null) {

			SimpleDateFormat sdf = new SimpleDateFormat(
					GeneralConfiguration.getInstance().getDateFormat());
			SimpleDateFormat sdft = new SimpleDateFormat(
					GeneralConfiguration.getInstance().getTimeFormat());

			// Each existing signature shifts the 100x50 box 100 units right on page 1. For
			// example, two prior signatures give x from 225 to 325 and y from 25 to 75. The null
			// field name lets iText pick one.
			signatureAppearance
					.setVisibleSignature(
							new Rectangle(
									25 + 100
											* numberOfSignaturesExisting,
									25, 125 + 100
											* numberOfSignaturesExisting, 75),
							1, null);
			signatureAppearance.setLayer2Text(visibleSignature + "\n\nDate: "
					+ sdf.format(signatureAppearance.getSignDate().getTime())
					+ "\nTime: "
					+ sdft.format(signatureAppearance.getSignDate().getTime()));

		}

		// A missing level falls back to NOT_CERTIFIED.
		if (certificationLevel != null) {
			signatureAppearance.setCertificationLevel(certificationLevel
					.getLevel());
		} else {
			signatureAppearance
					.setCertificationLevel(PdfCertificationLevelEnum.NOT_CERTIFIED
							.getLevel());
		}

		CertificateAndKey certkey = null;
		try {
			certkey = repositoryInterface.getCertAndKey(certificate);
		} catch (GeneralSecurityException e3) {
			throw new SignerException(0, 0, 0, "Error while getting certificate's information", e3);
		}

		// Equal issuer and subject selects the self-signed filter; the private key is null because
		// signing happens outside this class.
		if (certificate.getIssuerDN().equals(certificate.getSubjectDN())) {
			signatureAppearance.setCrypto(null, certkey.getCertificateChain(),
					null, PdfSignatureAppearance.SELF_SIGNED);
		} else {
			signatureAppearance.setCrypto(null, certkey.getCertificateChain(),
					null, PdfSignatureAppearance.WINCER_SIGNED);
		}

		// This dictionary replaces the one implied by setCrypto and declares a detached PKCS#7
		// signature.
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
				new PdfName("adbe.pkcs7.detached"));

		dic.setReason(reason);
		dic.setLocation(location);
		// Without an explicit contact, the e-mail address that the repository extracts from the
		// certificate is used.
		dic.setContact(contact != null ? contact : repositoryInterface.getCPFCNPJInfofromCertificate(certificate).get(Information.X509PRINCIPAL_EMAIL_ADDRESS));
		dic.setDate(new PdfDate(signatureAppearance.getSignDate()));

		signatureAppearance.setCryptoDictionary(dic);

		HashMap exc = new HashMap();
		// The reserved size is counted in hex characters including the two angle brackets: 15001*2
		// = 30002 = 15000*2 + 2, so the hole holds exactly 15000 signature bytes.
		exc.put(PdfName.CONTENTS, new Integer(15001 * 2));

		byte[] digestedBytes = null;
		try {
			// preClose writes the whole document except the Contents value and fixes the byte
			// range that will be signed.
			signatureAppearance.preClose(exc);

			// The range stream covers every byte of the output except the Contents placeholder.
			InputStream data = signatureAppearance.getRangeStream();
			digest = null;
			MessageDigest md = null;

			md = MessageDigest.getInstance(GeneralConfiguration.getInstance()
					.getDataDigestAlgorithm());

			byte buf[] = new byte[8192];
			int n;

			try {
				// Reads in 8 KB chunks until read returns a non-positive count.
				while ((n = data.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} catch (IOException e) {
				throw new SignerException(0, 0, 0, "I/O exception while trying to read Pdf file", e);
			}
			digestedBytes = md.digest();

			digest = digestedBytes;

		} catch (IOException ex) {
			throw new SignerException(0, 0, 0, "I/O exception trying to pre-close Pdf file", ex);
		} catch (DocumentException ex) {
			throw new SignerException(0, 0, 0, "Error trying to pre-close Pdf file", ex);
		} catch (NoSuchAlgorithmException e) {
			throw new SignerException(0, 0, 0, "Error calculating digest", e);
		}

		cmsGenerator = null;
		cmsGenerator = new CmsSignatureProcessor(repositoryInterface);
		// The CMS processor builds its signed data from this hash, the certificate and the same
		// sign date; sign later relies on this instance of cmsGenerator.
		return cmsGenerator.getDigestInfoBytes(digestedBytes, certificate,
				signatureAppearance.getSignDate());
	}

	/**
	 * Method responsible for attaching the results of the signature to the
	 * original document
	 * 
	 * @param input
	 *            Original document path.
	 * @param output
	 *            Final document directory path.
	 * @param certificate
	 *            The certificate of the signer.
	 * @param certificationLevel
	 *            The certification level of the signature.
	 * @param (facultative)
	 *            visibleSignature The displayed text information to the user
	 * @param reason
	 *            Signature Reason Field
	 * @param signatureValue
	 *            response of cryptoProvider in bytes[]
	 * @return Returns an object ResultSignatureGeneration with all information
	 *         about of signature
	 * @throws SignerException
	 */
	final ResultSignatureGeneration sign(String input, String output, 
			X509Certificate certificate, PdfCertificationLevelEnum certificationLevel, String visibleSignature
			, String reason, String location, String contact, byte[] signatureValue, boolean preserve
	) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}

		byte[] result = null;
		resultSignatureGeneration.setSignatureLocation(SignatureLocation.DETACHED);
		resultSignatureGeneration.setOriginalFilePath(input);

		// The digest is prepared here only when no earlier prepareDigest (or a reset) left
		// cmsGenerator empty; otherwise the earlier appearance and digest are reused, and input
		// and output are not read again.
		if (this.cmsGenerator == null) {
			prepareDigest(input, output, certificate, certificationLevel,
					visibleSignature, reason, location, contact);
		}

		// An external signature value is wrapped into the CMS structure prepared earlier; without
		// one, the CMS processor signs the stored digest itself.
		if (signatureValue != null) {
			result = cmsGenerator.getEncodedSignature(signatureValue, preserve);
		} else {
			result = cmsGenerator.signHashDetached(digest, certificate,
					signatureAppearance.getSignDate(), preserve);
		}
		
		DetailSignatureGeneration detail = new DetailSignatureGeneration();

		detail.setValid(true);

		br.com.selranix.certisigner.bean.CertificateInformation signerCertInfo;
		try {
			// Signer details come from the first element of the repository's chain and from the
			// first signer information of the CMS message.
			signerCertInfo = CertificateParser.parseCertificate(repositoryInterface.getCertAndKey(
					certificate).getCertificateChain()[0]);
			detail.setSignerCertificate(signerCertInfo);
			fillSignatureInfo(cmsGenerator.signedMessage.getSignerInformation(0),
					detail);
		} catch (PKCS7MessageException e) {
			throw new SignerException(e);
		} catch (GeneralSecurityException e) {
			throw new SignerException(e);
		}

		resultSignatureGeneration.addDetail(detail);

		// Writes the signature into the reserved hole, which also completes the output file.
		this.closeDocument(result, signatureAppearance);

		resultSignatureGeneration.setValid(true);

		return resultSignatureGeneration;
	}

	private void closeDocument(byte[] signature, PdfSignatureAppearance appearance) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}

		if (15002 < signature.length) {
			throw new SignerException(0, 0, 0, "Not enough reserved space to save signature into Pdf");
		}

		// the signature is written into the space reserved by preClose
		byte[] paddedSignature = new byte[15000];
		System.arraycopy(signature, 0, paddedSignature, 0, signature.length);

		PdfDictionary dic = new PdfDictionary();
		dic.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
		try {
			// close replaces the Contents placeholder with this dictionary's value and closes the
			// stamper and its output stream.
			appearance.close(dic);
		} catch (IOException e) {
			throw new SignerException(0, 0, 0, "I/O exception trying to close Pdf file", e);
		} catch (DocumentException e) {
			throw new SignerException(0, 0, 0, "Error trying to close Pdf file", e);
		}
	}

	final Calendar getCalendar() {
		return calendar;
	}

	final void reset() {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}
		// After this, the next sign call runs prepareDigest again; digest and
		// resultSignatureGeneration are left as they are.
		signatureAppearance = null;
		cmsGenerator = null;
	}
}
