/*
 * Hands out a new CmsSignatureProcessor bound to the given reference repository, building a fresh
 * one on each create call and keeping no state between calls. The constructor only logs its own
 * parameter types, and only when trace logging is on.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CoSignatureDispatcher
{
  private static Logger logger = LoggerFactory.getLogger(CoSignatureDispatcher.class);
  
  CoSignatureDispatcher()
  {
    if (logger.isTraceEnabled()) {
      try
      {
        Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
      }
      catch (Exception e) {}
    }
  }
  
  static CmsSignatureProcessor create(RepositoryInterface referenceRepository)
    throws SignerException
  {
    return new CmsSignatureProcessor(referenceRepository);
  }
}
