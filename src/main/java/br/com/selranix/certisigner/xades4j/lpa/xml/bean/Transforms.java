/*
 * Maps a ds:Transforms XML element to and from a plain object through XStream annotations, keeping
 * its Transform children in a list that callers read or replace through the accessors.
 */
package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value = "ds:Transforms")
public class Transforms {

	private static Logger logger = LoggerFactory.getLogger(Transforms.class);

	/**
	 * This is an implicit collection, so each Transform appears as a direct child element with no
	 * wrapper element for the list itself. The constructor leaves it null.
	 */
	@XStreamImplicit
	private List<Transform> transform;

	public Transforms() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}

	public List<Transform> getTransform() {
		return transform;
	}

	public void setTransform(List<Transform> transform) {
		this.transform = transform;
	}

}
