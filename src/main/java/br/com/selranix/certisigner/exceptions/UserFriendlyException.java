package br.com.selranix.certisigner.exceptions;

import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SignerException whose localized message is looked up in the resource bundle.
 * 
 * 
 */
public final class UserFriendlyException extends SignerException  {
	private static final long serialVersionUID = -7173291489038102074L;
    private static Logger logger = LoggerFactory.getLogger(UserFriendlyException.class);
    
    protected final String getTextMessage(String format){
        return BundleHelper.getInstance().getText(format);
    }
    
    @Override
    public final String getLocalizedMessage() {
    	// Looks up the bare reason, not the whole timestamped summary from getMessage, as the
    	// bundle key.
    	return BundleHelper.getInstance().getText(this.getDsReturn());
    }
    
 	/**
	 * @param idProcess
	 * @param idTry
	 * @param idCatch
	 * @param dsReturn
	 * @param cause
	 */
	UserFriendlyException(Integer idProcess, Integer idTry, Integer idCatch, String dsReturn, Throwable cause) {
		// Package-private; instances come from SignerException.getUserFriendlyException, and a
		// null id fails on unboxing.
		super(idProcess,idTry,idCatch,dsReturn, cause);
		
		if(logger.isTraceEnabled())
			try {
				Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes() );
			} catch (Exception ex) {}
	}
	
}
