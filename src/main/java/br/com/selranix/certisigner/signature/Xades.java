package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.PolicySignatureInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.XadesGenerationInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XadesValidationInterface;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Classe que representa as assinaturas XAdES: sem politica gera XAdES-BES, com politica ICP-Brasil gera a
 * assinatura que a politica pede.
 */
public abstract class Xades extends XmlDSig
		implements PolicySignatureInterface, XadesGenerationInterface, XadesValidationInterface {
	private static Logger logger = LoggerFactory.getLogger(Xades.class);

	/**
	 * Stays null when the policy-less constructor is used.
	 */
	private PolicyQualifier policyQualifier = null;

	Xades(SignatureLocation signatureLocation) {
		// Both descriptions carry the location name, e.g. "XAdES ENVELOPED Signature".
		super("XAdES " + signatureLocation.name() + " Signature", "Assinatura " + signatureLocation.name() + " XAdES",
				signatureLocation);
		// Trace logging is best-effort; reflection failures are ignored, so construction always
		// succeeds.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	Xades(PolicyQualifier policyQualifier, SignatureLocation signatureLocation) {
		// policyQualifier must be non-null; its descriptions are read before definePolicy stores
		// it.
		super("XAdES " + signatureLocation.name() + " Signature with " + policyQualifier.getShortDescriptionEnUS()
				+ " policy", "Assinatura " + signatureLocation.name() + " XAdES com politica de "
				+ policyQualifier.getShortDescriptionPtBr(), signatureLocation);
		definePolicy(policyQualifier);
		if (logger.isTraceEnabled()) {
			try {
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
		// Sets the inherited flag that signDocument reads through hasPolicy().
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
		XadesSignatureGenerator generator;
		if (hasPolicy()) {
			// getPolicyFile() parses the policy XML, which the factory only holds
			generator = new XadesSignatureGenerator(certificate.getRepositoryInterface(), certificate.getCertificate(),
					PolicyUtil.getSignaturePolicyFile(getPolicy(), getClass(), certificate.getCertificate())
							.getPolicyFile());
		} else {
			generator = new XadesSignatureGenerator(certificate.getRepositoryInterface(), certificate.getCertificate());
		}
		return generator.generateSignature(this, pathToFileToBeSigned, pathToDestinationDirectory,
				certificate.getCertificate());
	}

	@Override
	public ResultSignatureValidation verifySignature(String filePath) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// Passes this instance's location to the validator, where CadesVerifier passes null.
		return new XadesSignatureValidator().validateFile(filePath, getSignatureLocation());
	}

	@Override
	public ResultSignatureValidation verifySignature(byte[] binaries) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return new XadesSignatureValidator().validateBytes(binaries, getSignatureLocation());
	}

	@Override
	public ResultSignatureValidation verifySignature(Document document) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Serializes the DOM, so a Document goes through the same byte-based validation as
			// byte input.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw new SignerException(0, 0, 0, "Error serializing XML document: " + e.getMessage(), e);
		}
		return verifySignature(out.toByteArray());
	}
}
