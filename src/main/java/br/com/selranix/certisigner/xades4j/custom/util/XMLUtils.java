package br.com.selranix.certisigner.xades4j.custom.util;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers that read XMLDSig/XAdES elements of a signed document.
 */
public final class XMLUtils {

	private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	private XMLUtils() {
	}

	/**
	 * True if the document holds XAdES QualifyingProperties.
	 */
	public static boolean isXades(Document document) {
		// Matches by namespace and local name anywhere in the document, whatever prefix is used.
		return document.getElementsByTagNameNS(XADES_NS, "QualifyingProperties").getLength() > 0;
	}

	/**
	 * Decoded value of the first ds:SignatureValue, or null if there is none.
	 */
	public static byte[] getSignatureValueFromDocument(Document document) {
		Element element = first(document, "SignatureValue");
		// The codec's decoder skips characters outside the Base64 alphabet, such as line breaks in
		// the value.
		return element == null ? null : Base64.decodeBase64(element.getTextContent());
	}

	/**
	 * Algorithm of the first ds:SignatureMethod, or null if there is none.
	 */
	public static String getSignatureMethodAlgorithmFromDocument(Document document) {
		Element element = first(document, "SignatureMethod");
		// DOM returns an empty string, not null, when the element lacks the attribute.
		return element == null ? null : element.getAttribute("Algorithm");
	}

	/**
	 * Algorithm of the first ds:DigestMethod, or null if there is none.
	 */
	public static String getDigestMethodAlgorithmFromDocument(Document document) {
		Element element = first(document, "DigestMethod");
		return element == null ? null : element.getAttribute("Algorithm");
	}

	/**
	 * With several signatures or references, only the first in document order is read. An empty
	 * list gives null.
	 */
	private static Element first(Document document, String localName) {
		return (Element) document.getElementsByTagNameNS(XMLDSIG_NS, localName).item(0);
	}
}
