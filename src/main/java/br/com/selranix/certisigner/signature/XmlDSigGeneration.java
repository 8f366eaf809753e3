package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.SDKAlgorithmsProvider;
import br.com.esec.sdk.device.CertificateAndKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates plain XMLDSig signatures (no XAdES properties): detached, enveloped or enveloping.
 */
class XmlDSigGeneration extends AbstractSignatureGeneration {

	private static Logger logger = LoggerFactory.getLogger(XmlDSigGeneration.class);

	static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Inclusive C14N without comments. It is used for SignedInfo and as the last transform of
	 * enveloped and enveloping references.
	 */
	private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	/** Id of the ds:Object that holds the content of an enveloping signature. */
	static final String ENVELOPING_OBJECT_ID = "Object-1";

	/**
	 * Shared by every call on this instance: a second generateSignature adds a second detail to
	 * the same result.
	 */
	protected ResultSignatureGeneration result = new ResultSignatureGeneration();

	XmlDSigGeneration(RepositoryInterface repositoryInterface) throws SignerException {
		super(repositoryInterface);
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
		// Register the XMLDSig provider if it is not registered yet
		if (Security.getProvider("ApacheXMLDSig") == null) {
			// generateSignature asks for the XMLSignatureFactory by this provider's name, which
			// fails unless a provider named ApacheXMLDSig is installed.
			Security.addProvider(new XMLDSigRI());
		}
	}

	/**
	 * Entry point used by XmlDSig.signDocument.
	 */
	ResultSignatureGeneration sign(Signature signature, String originalFilePath, String destFilePath,
			X509Certificate certificate) throws SignerException {
		return generateSignature(signature, originalFilePath, destFilePath, certificate);
	}

	/**
	 * Signs the file at the signature's location and writes the XML to destFilePath (a file or a directory),
	 * or to originalFilePath + ".xml" when none is given.
	 */
	public ResultSignatureGeneration generateSignature(Signature signature, String originalFilePath,
			String destFilePath, X509Certificate certificate) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		SignatureLocation location = signature.getSignatureLocation();
		checkOriginalFile(signature, originalFilePath);
		boolean web = originalFilePath.contains("//");
		// A web source has no local path to put ".xml" after, so a destination is required.
		if (web && (destFilePath == null || destFilePath.equals("")))
			throw new SignerException(31, 0, 0, "Destination Directory was not informed.");

		// Enveloping and Enveloped can't be signed again
		if (location != SignatureLocation.DETACHED) {
			boolean alreadySigned = false;
			try {
				// A file that cannot be parsed is only logged here. The enveloped and enveloping
				// branches parse it again below and fail there.
				alreadySigned = isAlreadySigned(originalFilePath);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			if (alreadySigned)
				throw new SignerException(31, 0, 0, "File is already signed. It can't be signed again: "
						+ originalFilePath);
		}

		try {
			GeneralConfiguration config = GeneralConfiguration.getInstance();
			SDKAlgorithmsProvider algorithmProvider = new SDKAlgorithmsProvider(config.getDataDigestAlgorithm(),
					config.getTsaDigestAlgorithm());
			String signatureAlgorithmURI = algorithmProvider.getSignatureAlgorithm(config.getEncryptionAlgorithm())
					.getUri();
			String digestAlgorithmURI = algorithmProvider.getDigestAlgorithmForDataObjsReferences();

			CertificateAndKey certAndKey = repositoryInterface.getCertAndKey(certificate);

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", "ApacheXMLDSig");
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			// KeyInfo carries only the signer certificate, not its chain.
			KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections
					.singletonList(certificate))));

			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			Document doc;
			Node parent;
			String referenceURI;
			List<Transform> transforms = new ArrayList<Transform>();
			List<XMLObject> objects = null;

			if (location == SignatureLocation.DETACHED) {
				// The Signature is the root of a new document and points at the file
				doc = dbf.newDocumentBuilder().newDocument();
				parent = doc;
				if (web) {
					referenceURI = originalFilePath;
				} else {
					// E.g. "C:\My Docs\a.xml" becomes "file:/C:/My%20Docs/a.xml" and
					// "/home/u/a.xml" becomes "file:/home/u/a.xml". Only spaces are escaped.
					referenceURI = "file:/" + new File(originalFilePath).getAbsolutePath().replace("\\", "/")
							.replaceFirst("^/", "").replace(" ", "%20");
				}
			} else if (location == SignatureLocation.ENVELOPED) {
				// The Signature is appended to the document root, which it signs without itself
				doc = parse(dbf, originalFilePath);
				parent = doc.getDocumentElement();
				// An empty URI references the whole document. The enveloped transform then leaves
				// this Signature out of the digest.
				referenceURI = "";
				transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
				transforms.add(fac.newTransform(C14N, (TransformParameterSpec) null));
			} else if (location == SignatureLocation.ENVELOPING) {
				// A copy of the input root goes into a ds:Object inside the Signature
				Document original = parse(dbf, originalFilePath);
				doc = dbf.newDocumentBuilder().newDocument();
				parent = doc;
				// A deep import is needed because a node cannot be appended to a different
				// document.
				Element content = (Element) doc.importNode(original.getDocumentElement(), true);
				// Inside ds:Object a root without namespace needs xmlns="", as the file will hold and C14N reads
				if (content.getNamespaceURI() == null && !content.hasAttribute("xmlns"))
					content.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
				objects = Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(
						content)), ENVELOPING_OBJECT_ID, null, null));
				// Must match the Id given to the ds:Object above.
				referenceURI = "#" + ENVELOPING_OBJECT_ID;
				transforms.add(fac.newTransform(C14N, (TransformParameterSpec) null));
			} else {
				throw new SignerException(0, 0, 0, "Signature Type not supported with XmlDSig");
			}

			Reference ref = fac.newReference(referenceURI, fac.newDigestMethod(digestAlgorithmURI, null),
					transforms.isEmpty() ? null : transforms, null, null);
			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(C14N, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(signatureAlgorithmURI, null), Collections.singletonList(ref));
			XMLSignature xmlSignature = fac.newXMLSignature(si, keyInfo, objects, null, null);

			// parent decides where the Signature goes: the root of the new document for detached
			// and enveloping, the existing root element for enveloped.
			DOMSignContext dsc = new DOMSignContext(certAndKey.getPrivateKey(), parent);
			// Sign with the provider of the repository holding the key
			Provider provider = Security.getProvider(repositoryInterface.getProviderName());
			// If the repository's provider is not installed, the XMLDSig provider picks its
			// default Signature provider.
			if (provider != null)
				dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
			xmlSignature.sign(dsc);

			// output
			String destFilePathST;
			if (destFilePath != null && !destFilePath.equalsIgnoreCase("")) {
				File f = new File(destFilePath);
				// A directory keeps the original's name. If that is the original itself, ".xml" is
				// appended: directory /d with /d/a.xml gives /d/a.xml.xml.
				if (f.isDirectory()) {
					destFilePathST = destFilePath + File.separator + new File(originalFilePath).getName();
					if (new File(destFilePathST).getCanonicalPath().equals(new File(originalFilePath).getCanonicalPath()))
						destFilePathST = destFilePathST + ".xml";
				} else
					destFilePathST = destFilePath;
			} else {
				destFilePathST = originalFilePath + ".xml";
			}

			// The file is opened only after signing succeeded, so a failed signature writes no
			// output.
			FileOutputStream outputStream = new FileOutputStream(destFilePathST);
			try {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(outputStream));
			} finally {
				outputStream.close();
			}

			result.setOriginalFilePath(originalFilePath);
			result.setProcessedFilePath(destFilePathST);
			result.setSignatureLocation(location);

			DetailSignatureGeneration detail = new DetailSignatureGeneration();
			detail.setSignatureValue(xmlSignature.getSignatureValue().getValue());
			detail.setSignerCertificate(CertificateParser.parseCertificate(certificate));
			detail.setEncryptionAlgorithm(signatureAlgorithmURI);
			detail.setDataDigestAlgorithm(digestAlgorithmURI);
			detail.setValid(true);
			result.addDetail(detail);
			result.setValid(true);
		} catch (SignerException se) {
			throw se;
		} catch (Exception e) {
			// Other failures are wrapped with codes 0,0,0; SignerExceptions keep their own codes.
			throw new SignerException(0, 0, 0, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Throws if the original is not an existing local file; web locations ("//") are allowed for detached
	 * signatures only.
	 */
	protected void checkOriginalFile(Signature signature, String originalFilePath) throws SignerException {
		// A null path is rejected here, before the contains("//") checks below and in
		// generateSignature.
		if (originalFilePath == null)
			throw new SignerException(31, 0, 0, "Original document does not exist: " + originalFilePath);
		if (originalFilePath.contains("//")) {
			if (signature.getSignatureLocation() != SignatureLocation.DETACHED)
				throw new SignerException(0, 0, 0, "Only Detached Signature can specify locations over web.");
			return;
		}
		File file = new File(originalFilePath);
		// A directory is rejected like a missing file.
		if (!file.exists() || file.isDirectory())
			throw new SignerException(31, 0, 0, "Original document does not exist: " + originalFilePath);
	}

	/**
	 * True if the XML file already holds a ds:Signature.
	 */
	protected boolean isAlreadySigned(String originalFilePath) throws Exception {
		Document doc = parse(newDocumentBuilderFactory(), originalFilePath);
		// Any ds:Signature anywhere in the document counts, not only one under the root.
		return doc.getElementsByTagNameNS(XMLDSIG_NS, "Signature").getLength() > 0;
	}

	private static Document parse(DocumentBuilderFactory dbf, String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return dbf.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Namespace-aware factory that resolves no external entities or DTDs.
	 */
	static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			// External entities and external DTDs are not loaded while parsing.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A parser that does not support these features fails here, when the factory is built.
			throw new IllegalStateException(e);
		}
		return dbf;
	}

	/**
	 * Marks every Id attribute as an XML ID, so that "#id" references resolve in parsed documents.
	 */
	static void registerIds(Element element) {
		// A parsed DOM has no ID attributes unless a schema or DTD declares them. Without this,
		// "#Object-1" references would not resolve. Only the unqualified "Id" attribute is marked.
		if (element.hasAttributeNS(null, "Id"))
			element.setIdAttributeNS(null, "Id", true);
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				registerIds((Element) child);
		}
	}
}
