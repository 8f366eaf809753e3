package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa o ds:Reference do ds:SignedInfo da LPA: URI, transformações e resumo do
 * conteúdo assinado.<br>
 * <br>
 * 
 */
@XStreamAlias("ds:Reference")
public class Reference {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(Reference.class);

	/**
	 * URI do conteúdo assinado ("" para o próprio documento).
	 */
	@XStreamAlias("URI")
	@XStreamAsAttribute
	private String uri;

	/**
	 * Transformações aplicadas antes do resumo.
	 */
	@XStreamAlias("ds:Transforms")
	private Transforms transforms;

	/**
	 * Algoritmo de resumo.
	 */
	@XStreamAlias("ds:DigestMethod")
	private DigestMethod digestMethod;

	/**
	 * Valor do resumo em Base64.
	 */
	@XStreamAlias("ds:DigestValue")
	private String digestValue;

	/**
	 * Construtor padrão.
	 */
	public Reference() {

		// The guard skips the anonymous class and reflection entirely when trace logging is off.
		if (logger.isTraceEnabled()) {

			try {
				// The anonymous object exists only to reach this constructor through
				// getEnclosingConstructor. Any exception is swallowed so logging can never make
				// construction fail.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());

			} catch (Exception e) {

				// Não faz nada.
			}
		}
	}

	/**
	 * @return uri
	 */
	public String getUri() {

		return uri;
	}

	/**
	 * @param uri define uri
	 */
	public void setUri(String uri) {

		// Stored as given. The empty-string case for the document itself is not checked here.
		this.uri = uri;
	}

	/**
	 * @return transforms
	 */
	public Transforms getTransforms() {

		return transforms;
	}

	/**
	 * @param transforms define transforms
	 */
	public void setTransforms(Transforms transforms) {

		this.transforms = transforms;
	}

	/**
	 * @return digestMethod
	 */
	public DigestMethod getDigestMethod() {

		return digestMethod;
	}

	/**
	 * @param digestMethod define digestMethod
	 */
	public void setDigestMethod(DigestMethod digestMethod) {

		this.digestMethod = digestMethod;
	}

	/**
	 * @return digestValue
	 */
	public String getDigestValue() {

		return digestValue;
	}

	/**
	 * @param digestValue define digestValue
	 */
	public void setDigestValue(String digestValue) {

		// Kept as text; the Base64 is neither decoded nor checked here.
		this.digestValue = digestValue;
	}
}
