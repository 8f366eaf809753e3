/*
 * Checks plain XML-DSig signatures in fiscal documents and rejects XAdES input. Every element with
 * an Id attribute is taken as a signed element, and its sibling ds:Signature is checked
 * cryptographically against the certificate embedded in KeyInfo. validateTaxRules then checks that
 * certificate's chain, its ICP-Brasil and legal-entity data, the emitter CNPJ root, and the
 * emission date against expiry. Each element yields one detail added to the inherited result
 * object, and any invalid detail makes the overall result invalid.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateInformation;
import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.xades4j.custom.util.XMLUtils;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serviço de validação das assinaturas de documentos fiscais.
 * 
 */
public class TaxDocumentValidationService extends XmlDSigValidation {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TaxDocumentValidationService.class);

	/**
	 * Construtor com o repositório usado na validação dos certificados.
	 * 
	 * @param repositoryInterface
	 *          repositório usado na validação dos certificados.
	 */
	TaxDocumentValidationService(final RepositoryInterface repositoryInterface) {
		// The repository is kept by the superclass; validateTaxRules later reads it as
		// repositoryInterface to validate the signer's certificate chain.
		super(repositoryInterface);
	}

	@Override
	public ResultSignatureValidation verifySignature(final String filePath) throws SignerException {

		Document xmlDocument = this.loadXmlFile(filePath);

		// The path goes on the same inherited result object that verifyDocument fills and returns,
		// so it must be set on this shared instance.
		this.retorno.setProcessedFilePath(filePath);

		return this.verifyDocument(xmlDocument);
	}

	@Override
	public ResultSignatureValidation verifySignature(final byte[] fileBuffer) throws SignerException {

		// Parses the buffer and then takes the same verification path as the file variant; no file
		// path is recorded here.
		Document xmlDocument = this.loadXmlByteArray(fileBuffer);

		return this.verifyDocument(xmlDocument);
	}

	private ResultSignatureValidation verifyDocument(final Document xmlDocument) throws SignerException {

		if (XMLUtils.isXades(xmlDocument))
			throw new SignerException(0, 0, 0, "Este método não valida Xades");

		// The overall result starts valid and can only be turned to false by a failing detail, so
		// a document with no Id elements comes back valid with no details.
		this.retorno.setValid(true);

		try {

			logger.debug("Buscando nodes \"Signature\"");

			// buscando todos os nodes com atributo "Id"
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Maps the "ds" prefix so the "ds:Signature" lookup inside the loop can resolve;
			// without it that expression would not match the signature namespace.
			xpath.setNamespaceContext(new SignatureNamespaceContext());
			// Every element carrying an Id attribute, at any depth, is a candidate, whether signed
			// or not; a candidate without a sibling Signature still produces a detail, holding an
			// error.
			NodeList signedElements = (NodeList) xpath.evaluate("//*[@Id]", xmlDocument, XPathConstants.NODESET);

			logger.debug("Criando uma SignatureFactory");

			// criando uma Factory para ler a assinatura
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			/*
			 * verifica a assinatura de cada elemento identificado no documento
			 */
			for (int i = 0; i < signedElements.getLength(); i++) {

				logger.debug("\"Signature\" número: " + i);

				final Node signedElement = signedElements.item(i);

				DetailSignatureGeneration detail = new DetailSignatureGeneration();

				logger.debug("Extraindo o id do documento fiscal");

				detail.setTaxDocumentId(((Element) signedElement).getAttribute("Id"));

				// The Signature is searched among the children of the signed element's parent, so
				// it must be a sibling; if several exist, NODE returns the first in document
				// order.
				final Node signatureTag = (Node) xpath.evaluate("ds:Signature", signedElement.getParentNode(),
						XPathConstants.NODE);
				// Encontrou uma tag Signature no elemento pai
				if (signatureTag != null) {

					try {

						// Create a DOMValidateContext and specify an X509
						// KeySelector.
						DOMValidateContext validateContext = new DOMValidateContext(new X509KeySelector(), signatureTag);

						// unmarshal the XMLSignature.
						XMLSignature xmlSignature = fac.unmarshalXMLSignature(validateContext);

						// Value and algorithm are recorded before validate, so they appear in the
						// detail even when the cryptographic check fails.
						detail.setSignatureValue(xmlSignature.getSignatureValue().getValue());

						detail.setEncryptionAlgorithm(xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm());

						logger.debug("Validando");

						// valida assinatura
						boolean isValid = xmlSignature.validate(validateContext);

						// The cryptographic result sets the detail's validity; the later tax
						// checks can only lower it to false, never raise it.
						detail.setValid(isValid);

						if (!isValid) {
							detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Assinatura Invalida"));
						}

						logger.debug("Extraindo certificado da \"Signature\" do XML");

						// validate has already run the key selector, which throws when KeyInfo
						// lacks a certificate with a public key, so reaching here means a
						// certificate was found.
						X509Certificate certificate = extractCertificate(xmlSignature.getKeyInfo());

						// Tax rules run even after a failed cryptographic check, so one detail
						// collects every error at once.
						validateTaxRules(certificate, signedElement, detail);

					} catch (Exception e) {
						// Any failure for this one signature, including a SignerException from
						// validateTaxRules, marks only this detail invalid; the loop goes on with
						// the next element.
						detail.setValid(false);
						detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Falha na verificacao da assinatura (" + e.getLocalizedMessage() + ")"));
					}
				}
				// não encontrou uma tag Signature
				else {
					detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Assinatura não encontrada"));
				}

				// Once any detail is invalid the overall result stays false, since nothing sets it
				// back to true.
				if (!detail.isValid())
					this.retorno.setValid(false);

				this.retorno.addDetail(detail);
			}

		} catch (Exception e) {
			// Failures outside the per-signature block, such as XPath or factory errors, abort the
			// whole verification as a SignerException.
			logger.error(e.getLocalizedMessage(), e);
			throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
		}

		return this.retorno;
	}

	/**
	 * Applies certificate and fiscal-field checks to one signed element; it only ever marks the
	 * detail invalid and adds messages. XPath and date-parse errors are thrown as SignerException,
	 * which verifyDocument turns into a detail error.
	 */
	public void validateTaxRules(X509Certificate certificate, Node signedElement, DetailSignatureGeneration detail) throws SignerException {

		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new SignatureNamespaceContext());

		// Validates the chain against the signature certificate manager of the
		// reliable-certificates repository; the outcome is both stored on the detail and checked
		// just below.
		ResultCertificateValidation certificateValidation = repositoryInterface.validateCertificate(certificate,
				RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getSignatureCertificateManager());

		CertificateInformation cInfo = CertificateParser.parseCertificate(certificate);

		logger.debug("Realizando uma série de validações sobre o certificado");

		detail.setSignerCertificate(cInfo, certificateValidation);

		// erro na cadeia de certificação
		if (!certificateValidation.isOk()) {
			detail.setValid(false);
			detail.addErrorMessage(new ErrorMessage(BundleHelper.getInstance().getId("mId.certisigner.validation.signer.certificate.not.valid"),
					BundleHelper.getInstance().getText("msg.certisigner.validation.signer.certificate.not.valid")));
		}

		// certificado fora da cadeia do ICP-Brasil
		if (!cInfo.hasIcpInfo()) {
			detail.setValid(false);
			detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "O certificado não faz parte da cadeia do ICP-Brasil"));
		}

		try {

			// Matching by local-name finds emit/CNPJ whatever the namespace prefix; if it is
			// absent the result is an empty string, and the CNPJ comparison is skipped.
			String certDocEmitterCnpj = (String) xpath.evaluate("*[local-name()='emit']/*[local-name()='CNPJ']/text()", signedElement,
					XPathConstants.STRING);

			// The CNPJ comparison only happens for legal-entity certificates; any other
			// certificate fails here instead.
			if (!cInfo.hasPjInfo()) {
				detail.setValid(false);
				detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "O certificado não é de Pessoa Jurídica"));
			} else {

				String certCnpj = cInfo.getCnpj();

				// Only the first 8 digits (the CNPJ root) are compared, so branches of one company
				// match: emitter 12345678000199 and certificate 12345678000270 both give 12345678
				// and pass.
				if (!certDocEmitterCnpj.equals(""))
					if (!certDocEmitterCnpj.substring(0, 8).equals(certCnpj.substring(0, 8))) {
						detail.setValid(false);
						detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "O CNPJ deste documento eletrônico não coincide com o CNPJ do certificado"));
					}
			}

			// Stays null when neither dEmi nor dhEmi is present, which skips the expiry check.
			Date signDate = null;

			// dEmi is accepted either directly under the signed element or under ide, and is
			// parsed date-only, which yields midnight in the default time zone.
			String nfeDate = (String) xpath.evaluate("*[local-name()='dEmi'] | *[local-name()='ide']/*[local-name()='dEmi']", signedElement,
					XPathConstants.STRING);

			if (!nfeDate.equals(""))
				signDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(nfeDate);
			else {

				// dhEmi is the fallback; since DateFormat.parse(String) stops at the end of the
				// pattern, any trailing zone offset is ignored and the time is read in the default
				// zone.
				nfeDate = (String) xpath.evaluate("*[local-name()='dhEmi'] | *[local-name()='ide']/*[local-name()='dhEmi']", signedElement,
						XPathConstants.STRING);

				if (!nfeDate.equals(""))
					signDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(nfeDate);

			}

			// Only expiry is checked, and only strictly after it; a document dated exactly at the
			// expiry instant passes.
			if ((signDate != null) && signDate.after(cInfo.getExpiryDate())) {
				detail.setValid(false);
				detail.addErrorMessage(new ErrorMessage(Constants.UNKNOWN_ID, "Este documento eletrônico foi assinado com certificado expirado"));
			}

		} catch (XPathExpressionException e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
		} catch (ParseException e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new SignerException(0, 0, 0, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Scans the X509Data entries in KeyInfo order and returns the first X509Certificate found, or
	 * null when there is none.
	 */
	private static X509Certificate extractCertificate(KeyInfo ki) {

		for (Object xObject : ki.getContent()) {
			if (xObject instanceof X509Data) {
				for (Object x509Object : ((X509Data) xObject).getContent()) {
					if (x509Object instanceof X509Certificate)
						return (X509Certificate) x509Object;
				}
			}
		}
		return null;
	}

	/**
	 * KeySelector que procura pela tag X509 do KeyInfo.
	 */
	public static class X509KeySelector extends KeySelector {

		/**
		 * Ignores purpose, algorithm and context; it always answers with the embedded
		 * certificate's public key or throws, which makes validate fail.
		 */
		@Override
		public KeySelectorResult select(final KeyInfo ki, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {

			// somente para uso na verificacao da assinatura, nao pode ser nulo.
			final X509Certificate certificate = extractCertificate(ki);

			if ((certificate == null) || (certificate.getPublicKey() == null)) {
				throw new KeySelectorException("Assinatura XML nao contem uma chave publica para verificar a assinatura.");
			}

			return new KeySelectorResult() {
				@Override
				public final Key getKey() {
					return certificate.getPublicKey();
				}
			};
		}
	}

	/**
	 * NamespaceContext para buscar tags da assinatura.
	 * 
	 */
	public class SignatureNamespaceContext implements NamespaceContext {

		/**
		 * Resolves "ds" and "nfe"; any other prefix maps to the empty string, meaning no
		 * namespace.
		 */
		@Override
		public String getNamespaceURI(final String prefix) {
			if (prefix.equals("ds"))
				return "http://www.w3.org/2000/09/xmldsig#";
			if (prefix.equals("nfe"))
				return "http://www.portalfiscal.inf.br/nfe";
			return "";
		}

		@Override
		public String getPrefix(final String namespace) {
			// The reverse mapping returns null for an unknown namespace rather than an empty
			// prefix.
			if (namespace.equals("http://www.w3.org/2000/09/xmldsig#"))
				return "ds";
			if (namespace.equals("http://www.portalfiscal.inf.br/nfe"))
				return "nfe";
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(final String namespace) {
			return null;
		}
	}

}
