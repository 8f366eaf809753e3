package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error messages
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessage implements ErrorMessageInterface
{
	/**
	 * Static so it is not treated as part of the object's state, since the class binds fields for
	 * XML.
	 */
	private static Logger logger = LoggerFactory.getLogger(ErrorMessage.class);

	/** Message */
	protected String message;
	
	/** Error code */
	protected Integer errorCode;

    /**
     * Gets the value of the message property
     *
     */
    @Override
    public String getMessage() 
    {
        return message;
    }

    /**
     * Gets the value of the errorCode property
     *
     */
    @Override
    public Integer getErrorCode() 
    {
        return errorCode;
    }
	
	/**
	 * Creates a new instance for the error message
	 * @param errorCode Error Code
	 * @param message Message
	 */
	public ErrorMessage(Integer errorCode, String message)
	{
		super();

		// Both values are stored as given; either may be null.
		this.errorCode = errorCode;
		this.message = message;

		// Tracing happens after the fields are set and never throws out of the constructor.
		if (logger.isTraceEnabled())
    	{
    		try
     	    {
    			Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
     	    }catch(Exception e){}
    	}
	}

	@Override
	public String toString()
	{
		if (logger.isTraceEnabled())
			Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());			

		// Builds an XML-like fragment by plain concatenation, so the text is not escaped.
		StringBuilder errorTxt = new StringBuilder("");
		
		errorTxt.append("<Error>");
		
		// Both children are written only when the message is non-null, so a code with a null
		// message prints as an empty "<Error></Error>"; with a message but a null code it prints
		// "<errorCode>null</errorCode>".
		if (message != null)
		{
			errorTxt.append("    <errorCode>" + errorCode + "</errorCode>");
			errorTxt.append("    <message>" + message + "</message>");
		}

		errorTxt.append("</Error>");
		
		return errorTxt.toString();
	}
}
