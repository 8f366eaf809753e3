/*
 * Creates CAdES signatures under a signature policy chosen at construction. Each signing path
 * loads the policy bytes for the stored qualifier, usually together with the signer's certificate,
 * builds a new CadesSigner from the certificate's repository and an optional commitment type, and
 * hands the work to it. The convenience overloads fill in null for the destination or the
 * commitment and end in the four-argument signDocument. Batch signing lists a directory and signs
 * each regular file in turn. For signing outside this class, generateSignaturePackage returns the
 * bytes to sign, and complementDocument takes the resulting signature value and time and completes
 * the signature.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.ades.cades.signingpolicy.ETSIAlgAndLength;
import br.com.esec.ades.cades.signingpolicy.ETSISecurityException;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicyException;
import br.com.esec.asn1.ASN1ObjectIdentifier;
import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.asn1.EncodingException;
import br.com.esec.pkcs.pkcs7.PKCS7Message;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.pkix.x509.AlgorithmMap;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que representa as assinaturas Cades.
 * 
 * 
 */
public abstract class Cades extends Cms implements PolicySignatureInterface {
	private static Logger logger = LoggerFactory.getLogger(Cades.class);

	/**
	 * Shared by every signing and query method to find the policy file. Set by definePolicy, which
	 * the constructor calls.
	 */
	private PolicyQualifier policyQualifier = null;

	/**
	 * signatureLocation and policyQualifier must be non-null, because name() and both descriptions
	 * are read to build the English and Portuguese labels before anything else runs.
	 */
	Cades(PolicyQualifier policyQualifier, SignatureLocation signatureLocation) {
		super("CAdES " + signatureLocation.name() + " Signature with " + policyQualifier.getShortDescriptionEnUS()
				+ " policy", "Assinatura " + signatureLocation.name() + " CAdES com politica de "
				+ policyQualifier.getShortDescriptionPtBr(), signatureLocation);
		// Runs after super so that the policy state set here is not overwritten by the parent
		// constructor. This is a public overridable method, so a subclass override also runs
		// during construction.
		definePolicy(policyQualifier);
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous class exposes the enclosing constructor's parameter types for the
				// log. Any reflection failure is swallowed, so trace logging can never stop
				// construction.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void definePolicy(PolicyQualifier policyQualifier) {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		// Marks the instance as policy-bound, alongside storing which policy.
		this.hasPolicy = true;
		this.policyQualifier = policyQualifier;
	}

	@Override
	public PolicyQualifier getPolicy() {
		return policyQualifier;
	}

	@Override
	public ResultSignatureGeneration signDocument(Certificate certificate, String pathToFileToBeSigned,
			String pathToDestinationDirectory) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// No commitment type is given here. The file path fills both the second and third
		// arguments of sign, whereas the commitment overload passes null as the second.
		return new CadesSigner(certificate.getRepositoryInterface(), getPolicy(),
				PolicyUtil.getPolicyFile(this.policyQualifier, certificate.getCertificate()), null).sign(this,
						pathToFileToBeSigned, pathToFileToBeSigned, pathToDestinationDirectory,
						certificate.getCertificate());
	}

	@Override
	public ResultSignatureGeneration signDocument(Certificate certificate, String pathToFileToBeSigned,
			String pathToDestinationDirectory, CommitmentType typeOfCommitment) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// The four-argument overload that the shorter overloads and batch signing all reach, so a
		// change here affects each of them.
		return new CadesSigner(certificate.getRepositoryInterface(), getPolicy(),
				PolicyUtil.getPolicyFile(this.policyQualifier, certificate.getCertificate()), typeOfCommitment).sign(this, null,
						pathToFileToBeSigned, pathToDestinationDirectory, certificate.getCertificate());
	}

	public ResultSignatureGeneration complementDocument(Certificate certificate, String pathToOriginalDocument,
			String pathToDestinationDirectory, CommitmentType typeOfCommitment, long signatureTime,
			byte[] signatureValue) throws SignerException {
		// Same as the full form with no external signed data.
		return complementDocument(certificate, pathToOriginalDocument, pathToDestinationDirectory, typeOfCommitment,
				signatureTime, signatureValue, null);
	}

	@Override
	public ResultSignatureGeneration complementDocument(Certificate certificate, String pathToOriginalDocument,
			String pathToDestinationDirectory, CommitmentType typeOfCommitment, long signatureTime,
			byte[] signatureValue, byte[] externalSignedData) throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Signature bytes are printed as Java signed decimals, so 0xFF shows as -1. The Base64
		// line gives the same value in a form that can be pasted elsewhere.
		if (logger.isTraceEnabled()) {
			logger.trace("cD:pathToOriginalDocument: " + pathToOriginalDocument);
			logger.trace("cD:pathToDestinationDirectory: " + pathToDestinationDirectory);
			if (typeOfCommitment != null)
				logger.trace("cD:tipoCompromisso: " + typeOfCommitment.getShortDescriptionPtBr());
			else
				logger.trace("cD:tipoCompromisso: null");
			logger.trace("cD:dataHora: " + signatureTime);
			if (signatureValue != null) {
				StringBuffer traceText = new StringBuffer("cD:signatureValue: ");
				for (int i = 0; i < signatureValue.length; i++)
					traceText.append(signatureValue[i] + " ");

				logger.trace(traceText.toString());
				logger.trace("cD:Base64SignatureValue: " + Base64.encodeBase64String(signatureValue));
			}

			else
				logger.trace("cD:signatureValue: is null");
		}

		// The policy file is chosen from both the qualifier and the signer's certificate.
		byte[] policyBytes = PolicyUtil.getPolicyFile(this.policyQualifier, certificate.getCertificate());
		CadesSigner cadesSigner = new CadesSigner(certificate.getRepositoryInterface(), getPolicy(), policyBytes, typeOfCommitment);
		// The signature value is not computed here with a key. The value computed elsewhere and
		// its signatureTime go to signDetailed, which embeds them.
		return cadesSigner.signDetailed(this, null, pathToOriginalDocument, pathToDestinationDirectory,
				certificate.getCertificate(), signatureTime, signatureValue, externalSignedData);
	}

	@Override
	public ResultSignatureGeneration signDocument(Certificate certificate, String pathToFileToBeSigned)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// A null destination and a null commitment are passed straight through to the
		// four-argument overload.
		return signDocument(certificate, pathToFileToBeSigned, null, null);
	}

	@Override
	public ResultSignatureGeneration signDocument(Certificate certificate, String pathToFileToBeSigned,
			CommitmentType typeOfCommitment) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return signDocument(certificate, pathToFileToBeSigned, null, typeOfCommitment);
	}

	/**
	 * 
	 * Esse metodo assina varios arquivos de uma vez
	 * 
	 */

	@Override
	final ResultSignatureGeneration[] signFiles(Certificate certificate, File[] files, String pathToDestinationDirectory,
			CommitmentType typeOfCommitment, SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// The destination is checked once, before any file is signed. A missing path or a plain
		// file fails with code 28, and nothing is produced.
		if (pathToDestinationDirectory != null) {

			File destinationDirectory = new File(pathToDestinationDirectory);
			if (!destinationDirectory.isDirectory()) {
				throw new SignerException(28, 0, 0, "Destination path is not a directory");
			}

		}

		ResultSignatureGeneration[] ret = null;
		ArrayList<ResultSignatureGeneration> arrList = new ArrayList<ResultSignatureGeneration>();

		// Subdirectories and other non-regular entries are skipped, not recursed into. A
		// SignerException on one file is logged and dropped. The returned array can therefore be
		// shorter than files, and its indexes need not match. For example, 5 entries with 1
		// subdirectory and 1 failure give 3 results.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				try {
					arrList.add(signDocument(certificate, files[i].getAbsolutePath(), pathToDestinationDirectory,
							typeOfCommitment));
				} catch (SignerException e) {
					logger.info("Error signing document: {}", files[i].getAbsolutePath());
					logger.error(e.getMessage(), e);
				}
			}
		}

		ret = arrList.toArray(new ResultSignatureGeneration[arrList.size()]);
		return ret;
	}

	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String pathToDirectory,
			String pathToDestinationDirectory) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return signMultipleDocuments(certificate, pathToDirectory, pathToDestinationDirectory, null);
	}

	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String pathToDirectory,
			String pathToDestinationDirectory, CommitmentType typeOfCommitment) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// A path that is not an existing directory fails with code 27 before listing.
		File rootDirectory = new File(pathToDirectory);
		if (rootDirectory.isDirectory()) {
			// The result order follows listFiles, whose order java.io.File does not specify.
			return signFiles(certificate, rootDirectory.listFiles(), pathToDestinationDirectory, typeOfCommitment);
		}
		throw new SignerException(27, 0, 0, "Path is not a directory");
	}

	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String pathToDirectory)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// Both destination and commitment are null here.
		return signMultipleDocuments(certificate, pathToDirectory, null, null);
	}

	@Override
	public ResultSignatureGeneration[] signMultipleDocuments(Certificate certificate, String pathToDirectory,
			CommitmentType typeOfCommitment) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return signMultipleDocuments(certificate, pathToDirectory, null, typeOfCommitment);
	}

	/**
	 * Método para gerar um byte generation
	 */

	public byte[] generateSignaturePackage(Certificate certificate, String pathToFileToBeSigned,
			String documentoOriginal, String pathToDestinationDirectory, CommitmentType typeOfCommitment, Long signTime)
			throws SignerException {
		// No detached signature is given, so the content file must exist whenever pathToContent is
		// set.
		return generateSignaturePackage(certificate, pathToFileToBeSigned, documentoOriginal, pathToDestinationDirectory,
				typeOfCommitment, signTime, null);
	}

	public byte[] generateSignaturePackage(Certificate certificate, String pathToFileToBeSigned, String pathToContent,
			String pathToDestinationDirectory, CommitmentType typeOfCommitment, Long signTime, byte[] detachedSig)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Stays null when pathToContent is null, or when a detached signature is supplied and the
		// path does not end in .p7s.
		File fileWhoWillBeSigned = null;
		if (pathToContent != null) {

			// The content file is loaded when there is no detached signature, or when the path
			// ends in .p7s regardless of case, for example "DOC.P7S". A missing file fails with
			// code 31 before any policy work.
			if (detachedSig == null || pathToContent.toLowerCase().endsWith(".p7s")) {
				fileWhoWillBeSigned = new File(pathToContent);
				if (!fileWhoWillBeSigned.exists()) {
					throw new SignerException(31, 0, 0, "Original document does not exist: " + pathToContent);
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("gSP:policy: " + this.policyQualifier);
			if (typeOfCommitment != null)
				logger.trace("gSP:tipoCompromisso: " + typeOfCommitment.getShortDescriptionPtBr());
			else
				logger.trace("gSP:tipoCompromisso: null");
			logger.trace("gSP:fileWhoWillBeSigned: " + fileWhoWillBeSigned);
			logger.trace("gSP:pathToDestinationDirectory: " + pathToDestinationDirectory);
			logger.trace("gSP:dataHora: " + signTime);
		}

		// Loading the policy and building the signer happen after the file checks, so a bad path
		// fails cheaply.
		byte[] policyBytes = PolicyUtil.getPolicyFile(this.policyQualifier, certificate.getCertificate());
		CadesSigner cadesSigner = new CadesSigner(certificate.getRepositoryInterface(), getPolicy(), policyBytes, typeOfCommitment);

		getSignatureLocation();
		// Only the resolved file, the certificate, signTime and the detached signature reach
		// generateBytesToSign. The returned bytes are what must be signed outside this class.
		byte[] result = cadesSigner.generateBytesToSign(null, fileWhoWillBeSigned, certificate.getCertificate(),
				null, signTime, detachedSig);

		// The dump reads result.length, so this trace path depends on generateBytesToSign
		// returning non-null.
		if (logger.isTraceEnabled()) {
			StringBuffer traceText = new StringBuffer("gSP:generateSignaturePackage: ");
			for (int i = 0; i < result.length; i++)
				traceText.append(result[i] + " ");

			logger.trace(traceText.toString());
			logger.trace("gSP:Base64GenerateSignaturePackage: " + Base64.encodeBase64String(result));

		}
		return result;
	}

	public String getSignatureAlgorithm(Certificate certificate) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// A signer is built with no commitment only to read the signature algorithm from the
		// policy for this certificate.
		CadesSigner cadesSigner = new CadesSigner(certificate.getRepositoryInterface(), getPolicy(),
				PolicyUtil.getPolicyFile(this.policyQualifier, certificate.getCertificate()), null);
		return cadesSigner.getPolicySignatureAlgorithm();
	}

	public String getDigestAlgorithm() throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// Unlike the other methods, the policy file is chosen from the qualifier alone, without a
		// certificate.
		byte[] policyBytes = PolicyUtil.getPolicyFile(this.policyQualifier);
		ETSISignaturePolicy policy;
		// Each of the three parse failures from the policy library is wrapped into a
		// SignerException.
		try {
			policy = new ETSISignaturePolicy(policyBytes);
		} catch (ETSISignaturePolicyException e) {
			throw new SignerException(e);

		} catch (ETSISecurityException e) {
			throw new SignerException(e);

		} catch (EncodingException e) {
			throw new SignerException(e);

		}
		// Only the first signer algorithm constraint is read. An empty list throws
		// IndexOutOfBoundsException, and an element of another type throws ClassCastException.
		ETSIAlgAndLength algAndLength = (ETSIAlgAndLength) policy.getValidationPolicy().getCommonRules()
				.getAlgorithmConstraintSet().getSignerAlgorithmConstraints().get(0);
		ASN1ObjectIdentifier encryptAlgOID = algAndLength.getAlgID();
		// Two lookups: the algorithm OID maps to an algorithm name, and that name maps to its
		// digest algorithm name.
		String algorithm = AlgorithmMap.getInstance().getAlgorithm(encryptAlgOID.toString());
		return AlgorithmMap.getInstance().getMessageDigestAlgorithm(algorithm);
	}

	@Override
	public X509Certificate[] getSigners(byte[] signature) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// The bytes are parsed as PKCS#7 and cast to a signed message, so other message types
		// throw ClassCastException, which is not caught.
		ByteArrayByteSource bs = new ByteArrayByteSource(signature);
		X509Certificate[] x509 = null;
		try {
			x509 = ((PKCS7SignedMessage) PKCS7Message.getInstance(bs)).getCertificates().getCertificates();
		} catch (GeneralSecurityException e) {
			// On GeneralSecurityException the error is logged and the method returns null, not an
			// empty array.
			logger.error(e.getMessage(), e);

		}
		return x509;
	}

}
