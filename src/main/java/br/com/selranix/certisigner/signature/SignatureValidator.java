/*
 * Validates every signature in a PDF given either as a file path or as bytes. Both entry points
 * open a PdfReader, retrying with an empty password, then call validateReader and always close the
 * reader. For each signature name, validateReader verifies the PKCS#7 data through iText and
 * checks the signer certificate against the repository. It also records timestamp data and checks
 * any embedded OCSP response, then appends one detail per signature. validationResult is created
 * once in the constructor and never reset, so repeated calls on one validator add to the same
 * result.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.misc.BaseConvertion;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignatureValidator extends AbstractSignatureGeneration {

	private static Logger logger = LoggerFactory.getLogger(SignatureValidator.class);

	private ResultSignatureValidation validationResult = null;

	SignatureValidator() throws SignerException {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}
				.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
		validationResult = new ResultSignatureValidation();
	}

	public final ResultSignatureValidation validateFile(String file) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}

		if (!new File(file).exists()) {
			throw new SignerException(0, 0, 0, "Document to verify does not exist: " + file);
		}

		// There is no separate original document when validating; only the signed file path is
		// recorded.
		validationResult.setOriginalFilePath("");
		validationResult.setProcessedFilePath(file);
		validationResult.setSignatureLocation(SignatureLocation.DETACHED);

		PdfReader pdfReader = null;
		try {
			pdfReader = new PdfReader(file);
		} catch (Exception e) {
			try {
				pdfReader = new PdfReader(file, new byte[0]);
			} catch (Exception e1) {
				throw new SignerException(0, 0, 0, "The current pdf is password protected and cannot be validated.");
			}
		}
		// The finally block closes the reader even when validation throws.
		try {
			return validateReader(pdfReader);
		} finally {
			pdfReader.close();
		}
	}

	public final ResultSignatureValidation validateBytes(byte[] file) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {}.getClass()
					.getEnclosingMethod());
		}

		validationResult.setOriginalFilePath("");
		validationResult.setProcessedFilePath("");
		validationResult.setSignatureLocation(SignatureLocation.DETACHED);

		PdfReader pdfReader = null;
		try {
			pdfReader = new PdfReader(file);
		} catch (Exception e) {
			try {
				pdfReader = new PdfReader(file, new byte[0]);
			} catch (Exception e1) {
				throw new SignerException(0, 0, 0, "The current pdf is password protected and cannot be validated.");
			}
		}
		try {
			return validateReader(pdfReader);
		} finally {
			pdfReader.close();
		}
	}

	private ResultSignatureValidation validateReader(PdfReader reader) throws SignerException {
		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		// A PDF without signatures yields the result with no details added.
		for (int k = 0; k < names.size(); ++k) {
			DetailSignatureGeneration detail = new DetailSignatureGeneration();
			String name = (String) names.get(k);
			logger.info("Signature name: " + name);
			logger.info("Signature covers whole document: "
					+ af.signatureCoversWholeDocument(name));
			logger.info("Document revision: " + af.getRevision(name) + " of "
					+ af.getTotalRevisions());

			FileOutputStream out = null;
			File revisionFile = null;
			try {
				// The temp file name carries the revision number; the revision is copied into it
				// and the file is deleted after the copy.
				revisionFile = File.createTempFile("revision_" + af.getRevision(name) + "_", ".pdf");
				out = new FileOutputStream(revisionFile);
			} catch (IOException e3) {
				throw new SignerException(0, 0, 0, "Exception while trying to open pdf document to sign: " + e3.getLocalizedMessage(), e3);
			}

			byte[] buffer = new byte[8192];

			try {
				InputStream ip = af.extractRevision(name);
				int n = 0;

				while ((n = ip.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				ip.close();
				revisionFile.delete();
			} catch (IOException e) {
				throw new SignerException(0, 0, 0, "I/O exception while trying to read Pdf file", e);
			}

			// verifySignature parses the signature dictionary into a PdfPKCS7 that supplies the
			// sign date, algorithms, certificates, timestamp and OCSP data.
			PdfPKCS7 pk = af.verifySignature(name);
			detail.setSigningTime(pk.getSignDate().getTime());
			detail.setDataDigestAlgorithm(pk.getHashAlgorithm());
			detail.setEncryptionAlgorithm(pk.getDigestAlgorithm());
			X509Certificate pkc;
			try {
				// The signing certificate is re-encoded into the esec implementation that the
				// repository validation works with.
				pkc = new X509CertificateImpl(pk.getSigningCertificate()
						.getEncoded());
			} catch (X509Exception e) {
				throw new SignerException(e);
			} catch (CertificateEncodingException e) {
				throw new SignerException(e);
			}

			// The repository is looked up lazily on the first signature and kept in the inherited
			// field for later ones.
			if(repositoryInterface == null) {
				repositoryInterface = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
			}

			ResultCertificateValidation resultCertificateValidation = repositoryInterface.
					validateCertificate(pkc, RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().
							getSignatureCertificateManager());

			CertificateInformation signerCertInfo = CertificateParser.parseCertificate(pkc);
			detail.setSignerCertificate(signerCertInfo, resultCertificateValidation);

			// An invalid signer certificate sets an error on the whole result; the detail itself
			// is marked invalid further down.
			if (!resultCertificateValidation.isOk()) {
				validationResult.setError(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.validation.signer.certificate.not.valid"),
						BundleHelper.getInstance().getText("msg.certisigner.validation.signer.certificate.not.valid")));
			}

			TimeStampToken timeStampToken = pk.getTimeStampToken();
			// A missing digest algorithm is only logged and treated as an unverified imprint.
			boolean verifyTimestampImprint = false;
			try {
				verifyTimestampImprint = pk.verifyTimestampImprint();
			} catch (NoSuchAlgorithmException e) {
				logger.error(e.getMessage());
			}
			// Timestamp details are recorded only when a token exists and its imprint verifies, so
			// a stored ResultTimeStamp is always marked valid.
			if (verifyTimestampImprint && timeStampToken != null) {
				TimeStampToken ts = pk.getTimeStampToken();
				ResultTimeStamp resultTimeStamp = new ResultTimeStamp();
				resultTimeStamp.setValid(verifyTimestampImprint);
				resultTimeStamp.setDate(ts.getTimeStampInfo().getGenTime());
				resultTimeStamp.setPolicy(ts.getTimeStampInfo().getPolicy().getId());
				resultTimeStamp.setIssuer(ts.getSID().getIssuer().toString());
				resultTimeStamp.setSerialNumber(BaseConvertion.toHex(timeStampToken.getTimeStampInfo().getSerialNumber().toByteArray()));
				resultTimeStamp.setHashedMessage(timeStampToken.getTimeStampInfo().getMessageImprintDigest());

				try {
					// Rebuilds the DER-encoded message imprint from the algorithm OID and digest;
					// an encoding failure is only logged, leaving the imprint unset.
					resultTimeStamp.setMessageImprint(new MessageImprint(new AlgorithmIdentifier(ts
							.getTimeStampInfo().getMessageImprintAlgOID()), ts.getTimeStampInfo().getMessageImprintDigest()).getEncoded());
				} catch (IOException e) {
					logger.error("Error setting TimeStamp MessageImprint attribute.", e);
				}

				detail.setResultTimeStamp(resultTimeStamp);
			}

			// Verificação da integridade do documento.
			try {
				// The detail is valid only if the cryptographic check passes and the certificate
				// is valid. Either failure adds the same integrity message, and a
				// SignatureException is handled the same way.
				boolean verify = pk.verify() && resultCertificateValidation.isOk();
				detail.setValid(verify);
				if (!verify) {
					detail.addErrorMessage(new ErrorMessage(
							BundleHelper.getInstance().getId("mId.certisigner.validation.document.integrity.not.ok"),
							BundleHelper.getInstance().getText("msg.certisigner.validation.document.integrity.not.ok")));
				}
			} catch (SignatureException e) {
				detail.setValid(false);
				detail.addErrorMessage(new ErrorMessage(
						BundleHelper.getInstance().getId("mId.certisigner.validation.document.integrity.not.ok"),
						BundleHelper.getInstance().getText("msg.certisigner.validation.document.integrity.not.ok")));
			}

			BasicOCSPResp ocsp = pk.getOcsp();
			// OCSP is checked only when the signature embeds a response. Its signature is verified
			// with the first certificate it carries, using the provider named "J128". An empty
			// certificate list, a bad signature or an OCSPException marks the detail invalid,
			// while the other two exceptions are only logged.
			if (ocsp != null) {
				try {
					X509CertificateHolder[] ocspCerts = ocsp.getCerts();
					if (ocspCerts.length == 0 || !ocsp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("J128").build(ocspCerts[0]))) {
						detail.setValid(false);
						detail.addErrorMessage(new ErrorMessage(
								BundleHelper.getInstance().getId("mId.certisigner.validation.ocsp.state.not.ok"),
								BundleHelper.getInstance().getText("msg.certisigner.validation.ocsp.state.not.ok")));
					}

				} catch (OperatorCreationException e) {
					logger.error(e.getMessage());
				} catch (CertificateException e) {
					logger.error(e.getMessage());
				} catch (OCSPException e) {
					logger.error(e.getMessage());
					detail.setValid(false);
					detail.addErrorMessage(new ErrorMessage(
							BundleHelper.getInstance().getId("mId.certisigner.validation.ocsp.state.not.ok"),
							BundleHelper.getInstance().getText("msg.certisigner.validation.ocsp.state.not.ok")));
				}

				// Fails when iText reports that the embedded OCSP response does not match the
				// signing certificate.
				if (!pk.isRevocationValid()) {
					detail.setValid(false);
					detail.addErrorMessage(new ErrorMessage(
							BundleHelper.getInstance().getId("mId.certisigner.validation.ocsp.revocation.dont.refers.to.certificate"),
							BundleHelper.getInstance().getText("msg.certisigner.validation.ocsp.revocation.dont.refers.to.certificate")));
				}
			}

			// Carrega informações não obrigatórias
			detail.setOptionalInformation(BundleHelper.getInstance().getText("msg.certisigner.info.not.available"));
			// Optional and additional information are both filled with the localized "not
			// available" text.
			detail.setAdditionalInformation(BundleHelper.getInstance().getText("msg.certisigner.info.not.available"));
			// Details are appended in the order iText returns the signature names.
			validationResult.addDetail(detail);
		}
		return validationResult;
	}

}
