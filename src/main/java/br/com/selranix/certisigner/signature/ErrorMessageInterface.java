package br.com.selranix.certisigner.signature;

/**
 * Generic features of a Error Messages 
 */
public interface ErrorMessageInterface
{
    /**
     * Gets the value of the message property
     */
    public String getMessage(); 
    
    /**
     * Gets the value of the errorCode property
     */
    public Integer getErrorCode(); 

	/**
	 * Textual representation of the error message
	 * @return Textual representation
	 */
	@Override
	public String toString();
}
