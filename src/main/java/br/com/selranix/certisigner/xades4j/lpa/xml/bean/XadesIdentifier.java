/*
 * Binds a XAdES:Identifier element whose text is the content field and whose Qualifier and
 * xmlns:XAdES values are attributes, then derives from that text an OID and, through PolicyUtil, a
 * part of that OID. Both derived values are computed on first read and cached in fields that
 * XStream skips, so getOidPart calls getOid, which in turn parses content.
 */
package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ToAttributedValueConverter makes content the element's text and writes every other field that is
 * not omitted as an attribute.
 */
@XStreamAlias(value = "XAdES:Identifier")
@XStreamConverter(value=ToAttributedValueConverter.class, strings={"content"})
public class XadesIdentifier {

	private static Logger logger = LoggerFactory.getLogger(XadesIdentifier.class);

	@XStreamAlias(value = "Qualifier")
	@XStreamAsAttribute
	private String qualifier;

	@XStreamAlias(value = "xmlns:XAdES")
	@XStreamAsAttribute
	private String xmlnsXades;

	private String content;
	
	// Kept out of the XML. It holds the cached result of getOid and is not recomputed if content
	// changes after a non-null value was stored.
	@XStreamOmitField
	private String oid;
    
	@XStreamOmitField
    private String oidPart;

	public XadesIdentifier() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getXmlnsXades() {
		return xmlnsXades;
	}

	public void setXmlnsXades(String xmlnsXades) {
		this.xmlnsXades = xmlnsXades;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public String getOidPart() {
        // A null result is not cached, so the derivation runs again on each call until it yields a
        // value.
        if(oidPart==null){
            oidPart = getOidPart(getOid());
        }
        return oidPart;
    }

    public void setOidPart(String oidPart) {
        this.oidPart = oidPart;
    }

    public String getOid() {
    	if(oid==null){
    		oid = getOid(content);
    	}
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }
    
    // Returns the text after the first "oid:". For example, "urn:oid:1.2.3" gives index 4 and a
    // substring from 8, which is "1.2.3". Null or empty content, or content without "oid:", gives
    // null.
    private String getOid(String content){
        String r = null;
        if(content!=null && !"".equals(content)){
	        int index = content.indexOf("oid:");
	        if(index!=-1){
                r = content.substring(index+4, content.length());
	        }
        }
        return r;
    }
    
    private String getOidPart(String oid){
        return PolicyUtil.getOidFirstPart(oid);
    }

}
