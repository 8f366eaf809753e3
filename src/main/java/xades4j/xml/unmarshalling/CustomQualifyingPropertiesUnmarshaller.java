package xades4j.xml.unmarshalling;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xades4j.properties.QualifyingProperty;
import xades4j.properties.data.GenericDOMData;
import xades4j.xml.bind.xades.XmlQualifyingPropertiesType;
import xades4j.xml.bind.xades.XmlUnsignedSignaturePropertiesType;

/**
 * xades4j's DefaultQualifyingPropertiesUnmarshaller, except that the unsigned signature properties of AD-RV,
 * AD-RC and AD-RA signatures (CertificateValues, RevocationValues, SigAndRefsTimeStamp, RefsOnlyTimeStamp,
 * ArchiveTimeStamp, Attribute*) are not refused. It sits in xades4j's package because the modules and
 * converters it reuses are package-private.
 */
public class CustomQualifyingPropertiesUnmarshaller implements QualifyingPropertiesUnmarshaller {

	private static Logger logger = LoggerFactory.getLogger(CustomQualifyingPropertiesUnmarshaller.class);

	private static final JAXBContext jaxbContext;

	static {
		try {
			jaxbContext = JAXBContext.newInstance(XmlQualifyingPropertiesType.class);
		} catch (JAXBException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	private final UnmarshallerModule[] modules;

	public CustomQualifyingPropertiesUnmarshaller() {
		this.modules = new UnmarshallerModule[] { new SignedSigPropsModule(), new SignedDataObjPropsModule(),
				new CustomUnsignedSigPropsModule(), new UnsignedDataObjPropsModule() };
	}

	@Override
	@SuppressWarnings("unchecked")
	public void unmarshalProperties(Element qualifyingProps, QualifyingPropertiesDataCollector propertyDataCollector)
			throws UnmarshalException {
		XmlQualifyingPropertiesType xmlQualifyingProps;
		try {
			JAXBElement<XmlQualifyingPropertiesType> qualifPropsElem = (JAXBElement<XmlQualifyingPropertiesType>) jaxbContext
					.createUnmarshaller().unmarshal(qualifyingProps);
			xmlQualifyingProps = qualifPropsElem.getValue();
		} catch (javax.xml.bind.UnmarshalException ex) {
			throw new UnmarshalException("Cannot bind XML elements to Java classes", ex);
		} catch (JAXBException ex) {
			throw new UnmarshalException("Cannot unmarshall properties. Error on JAXB unmarshalling.", ex);
		}

		for (UnmarshallerModule module : modules) {
			module.convertProperties(xmlQualifyingProps, qualifyingProps, propertyDataCollector);
		}
	}

	@Override
	public void setAcceptUnknownProperties(boolean accept) {
		for (UnmarshallerModule module : modules) {
			module.setAcceptUnknownProperties(accept);
		}
	}

	/**
	 * xades4j's UnsignedSigPropsModule with the FromXmlUnsupportedUSPLimiter replaced by
	 * {@link FromDOMValidationDataConverter}.
	 */
	static class CustomUnsignedSigPropsModule extends UnmarshallerModule<XmlUnsignedSignaturePropertiesType> {

		private final FromXmlUnknownUnsignedSigPropsConverter unknownUnsignedSigPropsConv;

		CustomUnsignedSigPropsModule() {
			super(4);
			addConverter(new FromXmlSignatureTimeStampConverter());
			addConverter(new FromXmlCompleteCertRefsConverter());
			addConverter(new FromXmlCompleteRevocRefsConverter());
			this.unknownUnsignedSigPropsConv = new FromXmlUnknownUnsignedSigPropsConverter();
			addConverter(this.unknownUnsignedSigPropsConv);
			addConverter(new FromDOMCounterSignatureConverter());
			addConverter(new FromDOMValidationDataConverter());
		}

		@Override
		protected XmlUnsignedSignaturePropertiesType getXmlProps(XmlQualifyingPropertiesType xmlProps) {
			return xmlProps.getUnsignedProperties() == null ? null : xmlProps.getUnsignedProperties()
					.getUnsignedSignatureProperties();
		}

		@Override
		protected Element getProps(Element props) {
			Element unsignedProps = firstChild(props, "UnsignedProperties");
			return unsignedProps == null ? null : firstChild(unsignedProps, "UnsignedSignatureProperties");
		}

		@Override
		protected void setAcceptUnknownProperties(boolean accept) {
			this.unknownUnsignedSigPropsConv.setAcceptUnknownProperties(accept);
		}

		private static Element firstChild(Element parent, String localName) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && QualifyingProperty.XADES_XMLNS.equals(n.getNamespaceURI())
						&& localName.equals(n.getLocalName()))
					return (Element) n;
			}
			return null;
		}
	}

	/**
	 * Hands the XAdES 1.3.2 ArchiveTimeStamp to the collector as GenericDOMData, so the verifier registered
	 * for its QName (ArchiveTimeStampVerifier) checks it. The other validation data properties have no
	 * verifier in xades4j 1.5.1 and are left out (the archive timestamp covers them).
	 */
	static class FromDOMValidationDataConverter implements QualifyingPropertyFromDOMConverter {

		@Override
		public void convertFromDOMTree(Element props, QualifyingPropertiesDataCollector propertyDataCollector)
				throws PropertyUnmarshalException {
			if (props == null)
				return;
			for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE || !QualifyingProperty.XADES_XMLNS.equals(n.getNamespaceURI()))
					continue;
				String name = n.getLocalName();
				if ("ArchiveTimeStamp".equals(name)) {
					propertyDataCollector.addGenericDOMData(new GenericDOMData((Element) n));
				} else if ("CertificateValues".equals(name) || "RevocationValues".equals(name)
						|| "SigAndRefsTimeStamp".equals(name) || "RefsOnlyTimeStamp".equals(name)
						|| name.startsWith("Attribute") || "AttrAuthoritiesCertValues".equals(name)) {
					logger.debug("Unsigned property {} is not verified by xades4j", name);
				}
			}
		}
	}
}
