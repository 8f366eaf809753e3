/*
 * Lists four PDF certification levels, each pairing an int level with short English and Portuguese
 * descriptions. The levels run 0 to 3 in declaration order, so each level equals its constant's
 * ordinal.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PdfCertificationLevelEnum {

	NOT_CERTIFIED(0, "Not certified", "Não certificado"), // 0
	CERTIFIED_NO_CHANGES_ALLOWED(1, "No changes allowed",
			"Mudanças não permitidas"), // 1
	CERTIFIED_FORM_FILLING(2, "Form filling", "Preenchimento de campos"), // 2
	CERTIFIED_FORM_FILLING_AND_ANNOTATIONS(3, "Form filling and annotations",
			"Preenchimento de campos e anotações"); // 3

	private int level;
	private String shortDescriptionEnUS;
	private String shortDescriptionPtBr;

	/**
	 * Enum constructors may not read the enum's non-constant static fields, so the logger is
	 * fetched locally for each constant.
	 */
	PdfCertificationLevelEnum(int level, String shortDescriptionEnUS,
			String shortDescriptionPtBr) {
		/* Logger */
		Logger logger = LoggerFactory
				.getLogger(PdfCertificationLevelEnum.class);
		if (logger.isTraceEnabled()) {
			// Trace-logging errors are swallowed because an exception escaping a constant's
			// constructor would fail initialization of the whole enum.
			try {
				Utilities
						.printLogConstructor(
								logger,
								new Object() {
								}.getClass()
										.getEnclosingConstructor()
										.getParameterTypes());
			} catch (Exception ignore) {
			}

		}

		this.level = level;
		this.shortDescriptionEnUS = shortDescriptionEnUS;
		this.shortDescriptionPtBr = shortDescriptionPtBr;
	}

	public final int getLevel() {
		return level;
	}

	public final String getShortDescriptionEnUS() {
		return shortDescriptionEnUS;
	}

	public final String getShortDescriptionPtBr() {
		return shortDescriptionPtBr;
	}
}
