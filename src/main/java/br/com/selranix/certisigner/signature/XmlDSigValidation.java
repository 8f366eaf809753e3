package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.custom.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates plain XMLDSig signatures (detached, enveloped or enveloping) and extracts their content.
 */
class XmlDSigValidation extends AbstractSignatureGeneration implements XmlDSigValidationInterface {

	private static Logger logger = LoggerFactory.getLogger(XmlDSigValidation.class);

	private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Shared across calls on this instance: details from earlier validations stay in it, while the
	 * valid flag is reset on each call.
	 */
	protected ResultSignatureValidation retorno = new ResultSignatureValidation();

	XmlDSigValidation() {
		// The repository is null until validateSignerCertificate fetches it.
		this(null);
	}

	XmlDSigValidation(RepositoryInterface repositoryInterface) {
		super(repositoryInterface);
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
		if (Security.getProvider("ApacheXMLDSig") == null) {
			// The factory in validateDocument is looked up by this provider's name.
			Security.addProvider(new XMLDSigRI());
		}
	}

	@Override
	public ResultSignatureValidation verifySignature(String filePath) throws SignerException {
		return validateFile(filePath, null);
	}

	@Override
	public ResultSignatureValidation verifySignature(byte[] binaries) throws SignerException {
		return validateBytes(binaries, null);
	}

	/**
	 * Validates the signatures of an XML file; a null location is read from the document.
	 */
	public ResultSignatureValidation validateFile(String filePath, SignatureLocation signatureLocation)
			throws SignerException {
		Document document = loadXmlFile(filePath);
		retorno.setProcessedFilePath(filePath);
		// Relative references of a detached signature resolve against the file's directory, e.g.
		// "/data/sig.xml" gives base "file:/data/".
		String baseURI = new File(filePath).getAbsoluteFile().getParentFile().toURI().toString();
		return validateDocument(document, signatureLocation, baseURI);
	}

	/**
	 * Validates the signatures of an XML held in memory; a null location is read from the document.
	 */
	public ResultSignatureValidation validateBytes(byte[] bytes, SignatureLocation signatureLocation)
			throws SignerException {
		// Byte input has no base URI, so relative references have no directory to resolve against.
		return validateDocument(loadXmlByteArray(bytes), signatureLocation, null);
	}

	/**
	 * Returns the signed content: the ds:Object content of an enveloping signature, the document without its
	 * Signature for an enveloped one; a detached signature carries no content.
	 */
	@Override
	public byte[] extractContent(byte[] binaries) throws SignerException {
		Document document = loadXmlByteArray(binaries);
		Element signature = firstSignature(document);
		try {
			// Only the first Signature decides the location and the content.
			switch (getLocation(signature)) {
			case ENVELOPING:
				Element object = contentObject(signature);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				// Every child node, text included, is written in order without an XML declaration.
				// The output is the object's content, not the ds:Object element.
				for (Node child = object.getFirstChild(); child != null; child = child.getNextSibling()) {
					transformer.transform(new DOMSource(child), new StreamResult(out));
				}
				return out.toByteArray();
			case ENVELOPED:
				// Only the first Signature is removed from the parsed copy; any other Signatures
				// stay in the output.
				signature.getParentNode().removeChild(signature);
				ByteArrayOutputStream documentBytes = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
						new StreamResult(documentBytes));
				return documentBytes.toByteArray();
			default:
				throw new SignerException(0, 0, 0, "Detached signature does not hold the signed content");
			}
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SignerException(0, 0, 0, e.getMessage(), e);
		}
	}

	protected Document loadXmlFile(String filePath) throws SignerException {
		File file = new File(filePath);
		// isFile rejects both missing paths and directories.
		if (!file.isFile())
			throw new SignerException(0, 0, 0, "Document to verify does not exist: " + filePath);
		try {
			return parse(new FileInputStream(file));
		} catch (SignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SignerException(0, 0, 0, "Error reading XML file: " + e.getMessage(), e);
		}
	}

	protected Document loadXmlByteArray(byte[] bytes) throws SignerException {
		if (bytes == null)
			throw new SignerException(0, 0, 0, "XML document is null");
		return parse(new ByteArrayInputStream(bytes));
	}

	private static Document parse(InputStream in) throws SignerException {
		try {
			DocumentBuilder builder = XmlDSigGeneration.newDocumentBuilderFactory().newDocumentBuilder();
			// Report parse errors through the exception only, not on stderr
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(in);
			// IDs are registered before validation so that same-document "#Id" references resolve.
			XmlDSigGeneration.registerIds(document.getDocumentElement());
			return document;
		} catch (Exception e) {
			throw new SignerException(0, 0, 0, "Error reading XML document: " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Validates every ds:Signature of the document as plain XMLDSig; XAdES documents are refused.
	 */
	private ResultSignatureValidation validateDocument(Document document, SignatureLocation signatureLocation,
			String baseURI) throws SignerException {
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());

		// This SignerException is what makes CadesVerifier move on to its next validator for XAdES
		// input.
		if (XMLUtils.isXades(document))
			throw new SignerException(0, 0, 0, "Este método não valida Xades");

		NodeList signatures = document.getElementsByTagNameNS(XmlDSigGeneration.XMLDSIG_NS, "Signature");
		if (signatures.getLength() == 0)
			throw new SignerException(0, 0, 0, "Assinatura não encontrada");

		// An explicit location wins; otherwise the first Signature's position decides it.
		retorno.setSignatureLocation(signatureLocation != null ? signatureLocation
				: getLocation((Element) signatures.item(0)));
		// The result starts valid. Any failing Signature makes it false, and nothing in the loop
		// sets it back to true.
		retorno.setValid(true);

		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", "ApacheXMLDSig");
			// Each Signature is checked on its own. A failure is recorded in its detail and the
			// loop goes on.
			for (int i = 0; i < signatures.getLength(); i++) {
				DetailSignatureGeneration detail = new DetailSignatureGeneration();
				detail.setValid(true);
				try {
					DOMValidateContext context = new DOMValidateContext(
							new TaxDocumentValidationService.X509KeySelector(), signatures.item(i));
					if (baseURI != null)
						context.setBaseURI(baseURI);
					XMLSignature xmlSignature = fac.unmarshalXMLSignature(context);

					detail.setSignatureValue(xmlSignature.getSignatureValue().getValue());
					detail.setEncryptionAlgorithm(xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm());
					if (!xmlSignature.getSignedInfo().getReferences().isEmpty())
						detail.setDataDigestAlgorithm(((Reference) xmlSignature.getSignedInfo().getReferences().get(0))
								.getDigestMethod().getAlgorithm());

					// validate checks both the SignedInfo signature value and every reference
					// digest.
					if (!xmlSignature.validate(context)) {
						detail.setValid(false);
						detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Assinatura Invalida"));
					}

					// The certificate is checked even when the signature failed, so one detail can
					// carry both errors. A missing KeyInfo throws here and is caught below for
					// this detail only.
					validateSignerCertificate(extractCertificate(xmlSignature.getKeyInfo()), detail);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					detail.setValid(false);
					detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Falha na verificacao da assinatura ("
							+ e.getLocalizedMessage() + ")"));
				}
				if (!detail.isValid())
					retorno.setValid(false);
				retorno.addDetail(detail);
			}
		} catch (Exception e) {
			// Reached mainly when the factory lookup fails, since per-signature errors are caught
			// inside the loop.
			throw new SignerException(0, 0, 0, e.getMessage(), e);
		}
		return retorno;
	}

	/**
	 * Fills the signer certificate and its validation; an invalid certificate makes the detail invalid.
	 */
	private void validateSignerCertificate(X509Certificate certificate, DetailSignatureGeneration detail)
			throws SignerException {
		if (repositoryInterface == null) {
			// Fetched on first use and then kept for the rest of this instance's life.
			repositoryInterface = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
		}
		ResultCertificateValidation validCert = repositoryInterface.validateCertificate(certificate,
				RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager());
		detail.setSignerCertificate(CertificateParser.parseCertificate(certificate), validCert);
		if (!validCert.isOk()) {
			detail.setValid(false);
			detail.addErrorMessage(new ErrorMessage(BundleHelper.getInstance().getId(
					"mId.certisigner.validation.signer.certificate.not.valid"), BundleHelper.getInstance().getText(
					"msg.certisigner.validation.signer.certificate.not.valid")));
		}
	}

	private static Element firstSignature(Document document) throws SignerException {
		Element signature = (Element) document.getElementsByTagNameNS(XmlDSigGeneration.XMLDSIG_NS, "Signature")
				.item(0);
		if (signature == null)
			throw new SignerException(0, 0, 0, "Assinatura não encontrada");
		return signature;
	}

	/**
	 * Enveloped when the Signature is inside the signed document, enveloping when it holds a ds:Object,
	 * detached otherwise.
	 */
	private static SignatureLocation getLocation(Element signature) {
		// Any Signature that is not the document root counts as enveloped, at whatever depth. At
		// the root it is enveloping when it holds a content ds:Object, otherwise detached.
		if (signature.getParentNode().getNodeType() != Node.DOCUMENT_NODE)
			return SignatureLocation.ENVELOPED;
		if (contentObject(signature) != null)
			return SignatureLocation.ENVELOPING;
		return SignatureLocation.DETACHED;
	}

	/**
	 * First ds:Object of the signature that holds content, i.e. not the XAdES QualifyingProperties.
	 */
	private static Element contentObject(Element signature) {
		for (Node n = signature.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are checked. An Object carrying XAdES QualifyingProperties is
			// skipped, so XAdES properties are not taken as enveloped content.
			if (n.getNodeType() == Node.ELEMENT_NODE && XmlDSigGeneration.XMLDSIG_NS.equals(n.getNamespaceURI())
					&& "Object".equals(n.getLocalName())
					&& ((Element) n).getElementsByTagNameNS(XADES_NS, "QualifyingProperties").getLength() == 0)
				return (Element) n;
		}
		return null;
	}

	private static X509Certificate extractCertificate(KeyInfo keyInfo) {
		// The first X509Certificate of the first X509Data that has one is taken as the signer's
		// certificate. Returns null when none is present.
		for (Object content : keyInfo.getContent()) {
			if (content instanceof X509Data) {
				for (Object x509Object : ((X509Data) content).getContent()) {
					if (x509Object instanceof X509Certificate)
						return (X509Certificate) x509Object;
				}
			}
		}
		return null;
	}
}
