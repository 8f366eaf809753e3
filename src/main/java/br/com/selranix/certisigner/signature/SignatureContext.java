/*
 * Carries shared signing state, a signed-and-enveloped PKCS7 message and a repository reference,
 * both starting null; the constructor only logs its parameter types when trace logging is on.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkcs.pkcs7.PKCS7SignedAndEnvelopedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignatureContext {

	/** Logger SLF4J */
	private static Logger logger = LoggerFactory.getLogger(SignatureContext.class);

	/**
	 * Mensagem assinada e envelopada.
	 */
	protected PKCS7SignedAndEnvelopedMessage signedEnvelopedMessage;

	protected RepositoryInterface repository = null;

	public SignatureContext() {
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous class reports this constructor's parameter types; any exception
				// from that reflection or logging is swallowed so tracing cannot stop
				// construction.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}
	}
}
