package br.com.selranix.certisigner.signature;

import java.util.List;

/**
 * Generic features of a Detail
 */
public interface DetailInterface
{
	/**
	 * List of error messages
	 * @return List of messages containing the errors
	 */
	public List<ErrorMessageInterface> getErrorMessages();
}
