package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.interfaces.signature.generation.GenerationInterface;
import br.com.selranix.certisigner.util.Utilities;

import java.io.File;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractSignatureGeneration implements GenerationInterface {

	/** Logger for this class */
	private static Logger logger = LoggerFactory.getLogger(AbstractSignatureGeneration.class);

	/**
	 * Static, so this flag is shared by every generation instance.
	 */
	protected static boolean debug = false;
	protected RepositoryInterface repositoryInterface = null;
	
	AbstractSignatureGeneration(RepositoryInterface iRepository) {
		if(logger.isTraceEnabled()) {
			try {
				// Any failure while logging the constructor is ignored, so construction still
				// proceeds.
				Constructor<?> c = new Object(){}.getClass().getEnclosingConstructor();
				Utilities.printLogConstructor(
						logger, c.getParameterTypes());
			} catch (Exception e) {
			}	
		}
		this.repositoryInterface = iRepository;
	}	
	
	/**
	 * The repository stays null with this constructor.
	 */
	AbstractSignatureGeneration() {
		this(null);
	}	
	

	/**
	 * Verify if there is a file with the name of the new one
	 * @param newFile
	 * @return true if the new File can be written
	 */
	protected boolean newFileNameToOldFile(File newFile) {

		if(logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, 
					new Object(){}.getClass().getEnclosingMethod());
		}

		// The check is existence only, so returns true only when no file or directory with that
		// path exists.
		if (newFile.exists()) {
			return false;
		} else {
			return true;
		}
	}	
}
