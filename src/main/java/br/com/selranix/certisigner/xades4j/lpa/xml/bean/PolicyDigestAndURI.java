package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe base que representa os dados de identificação das políticas de assinatura, dados sobre a política e outras informações.<br>
 * <br>
 * 	
 */
@XStreamAlias("lpa:PolicyDigestAndURI")
public class PolicyDigestAndURI {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(PolicyDigestAndURI.class);

	/**
	 * URI da política de assinatura.
	 */
	@XStreamAlias("lpa:PolicyURI")
	private String policyURI;

	/**
	 * Contém o digest da política de validação.
	 */
	@XStreamAlias("lpa:PolicyDigest")
	private PolicyDigest policyDigest;
	
	/**
	 * Construtor padão.
	 */
	public PolicyDigestAndURI() {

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
	 * @return policyURI
	 */
	public String getPolicyURI() {
	
		return policyURI;
	}

	/**
	 * @param policyURI define policyURI 
	 */
	public void setPolicyURI(String policyURI) {
	
		this.policyURI = policyURI;
	}

	/**
	 * @return policyDigest
	 */
	public PolicyDigest getPolicyDigest() {
	
		// Null for entries built from the CMS list, which sets only the URI.
		return policyDigest;
	}

	/**
	 * @param policyDigest define policyDigest 
	 */
	public void setPolicyDigest(PolicyDigest policyDigest) {
	
		this.policyDigest = policyDigest;
	}
}
