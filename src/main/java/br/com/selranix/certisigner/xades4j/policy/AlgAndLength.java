/*
 * Binds a pa:AlgAndLength element whose pa:AlgId and pa:MinKeyLength children are both kept as raw
 * strings.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "pa:AlgAndLength")
public class AlgAndLength {

	private static Logger logger = LoggerFactory.getLogger(AlgAndLength.class);

	@XStreamAlias(value = "pa:AlgId")
	private String algId;

	/**
	 * Stored as text, not a number. Callers that compare key sizes must parse it themselves and
	 * handle null when the element is absent.
	 */
	@XStreamAlias(value = "pa:MinKeyLength")
	private String minKeyLength;

	public AlgAndLength() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public String getAlgId() {
		return algId;
	}

	public void setAlgId(String algId) {
		this.algId = algId;
	}

	public String getMinKeyLength() {
		return minKeyLength;
	}

	public void setMinKeyLength(String minKeyLength) {
		this.minKeyLength = minKeyLength;
	}

}
