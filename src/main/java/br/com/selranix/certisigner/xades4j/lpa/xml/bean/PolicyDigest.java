package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Contém o digest da política de assinatura.<br>
 * <br>
 * 	
 */
@XStreamAlias("lpa:PolicyDigest")
public class PolicyDigest {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(PolicyDigest.class);

    /**
     * Tag auxiliar para colocar o xmlns="http://www.w3.org/2000/09/xmldsig#".
     */
	@XStreamAlias("xmlns")
	@XStreamAsAttribute
    private String xmlns;
    
    /**
     * <DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256" />
     */
	@XStreamAlias("ds:DigestMethod")
    private DigestMethod digestMethod;
    
    /**
     * 
     * <DigestValue>HS8vkTsVPBakdZZEnhRE/7X24n78lcETVTX9GyhhXnQ=</DigestValue>
     */
	@XStreamAlias("ds:DigestValue")
    private String digestValue;
    
	/**
	 * Construtor padrão.
	 */
	public PolicyDigest() {

		// Trace-only logging of the constructor signature; exceptions are ignored.
		if (logger.isTraceEnabled()) {

			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());

			} catch (Exception e) {

				// Não faz nada.
			}
		}
	}
	
    /**
	 * @return xmlns
	 */
	public String getXmlns() {
	
		// Written as the plain xmlns attribute, so when it is set the digest children take this
		// default namespace.
		return xmlns;
	}
	
	/**
	 * @param xmlns define xmlns 
	 */
	public void setXmlns(String xmlns) {
	
		this.xmlns = xmlns;
	}
	
	/**
	 * @return digestMethod
	 */
	public DigestMethod getDigestMethod() {
	
		return digestMethod;
	}

	/**
	 * @param digestMethod define digestMethod 
	 */
	public void setDigestMethod(DigestMethod digestMethod) {
	
		this.digestMethod = digestMethod;
	}
	
	/**
	 * @return digestValue
	 */
	public String getDigestValue() {
	
		// Kept as the encoded text from the XML; it is not decoded here.
		return digestValue;
	}
	
	/**
	 * @param digestValue define digestValue 
	 */
	public void setDigestValue(String digestValue) {
	
		this.digestValue = digestValue;
	}
}
