/*
 * Binds a pa:MandatedQUnsignedProperties element to a list of QPropertyID entries, each a direct
 * child, with no wrapper element for the list.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value="pa:MandatedQUnsignedProperties")
public class MandatedQUnsignedProperties {
    
    private static Logger logger = LoggerFactory.getLogger(MandatedQUnsignedProperties.class);
            
	/**
	 * Left null by the constructor, so getqPropertyID returns null, not an empty list, until
	 * XStream or the setter fills it.
	 */
	@XStreamImplicit
	private List<QPropertyID> qPropertyID;
    
	public MandatedQUnsignedProperties() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}
    	
	public List<QPropertyID> getqPropertyID() {
		return qPropertyID;
	}

	public void setqPropertyID(List<QPropertyID> qPropertyID) {
		this.qPropertyID = qPropertyID;
	}
    
}
