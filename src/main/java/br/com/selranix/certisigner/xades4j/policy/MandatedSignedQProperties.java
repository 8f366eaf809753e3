/*
 * Binds a pa:MandatedSignedQProperties element to a list of QPropertyID entries. It mirrors
 * MandatedQUnsignedProperties and differs only in the element name.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value="pa:MandatedSignedQProperties")
public class MandatedSignedQProperties {
    
    private static Logger logger = LoggerFactory.getLogger(MandatedSignedQProperties.class);
        
    /**
     * An implicit collection, so each QPropertyID appears as a direct child element. The
     * constructor leaves it null, so callers check for null before iterating.
     */
    @XStreamImplicit
    private List<QPropertyID> qPropertyID;
	
	public MandatedSignedQProperties() {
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
