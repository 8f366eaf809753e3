package br.com.selranix.certisigner.bean;

/**
 * The Enum SignatureLocation.
 */
public enum SignatureLocation{

	/**
	 * Signed structure with attached digital content.
	 */
	ATTACHED("Signed structure with attached digital content", "Estrutura assinada com conteudo digital anexado"),

	/**
	 * Signed structure with separed digital content.
	 */
	DETACHED("Signed structure with separated digital content", "Estrutura assinada com conteudo digital separado"),

	/**
	 * Signed structure with attached digital content.
	 */
	ENVELOPING("Signed structure with attached digital content", "Estrutura assinada com conteudo digital anexado"),

	/**
	 * Signed structure in to digital content.
	 */
	ENVELOPED("Signed structure into digital content", "Estrutura assinada incluida no conteudo digital");

	

	/** The short description en us. */
	private String shortDescriptionEnUS = null;
	
	/** The short description pt br. */
	private String shortDescriptionPtBr = null;

	/**
	 * Instantiates a new signature location.
	 *
	 * @param descriptionEnUS the short description in en_US
	 * @param descriptionPtBr the short description in pt_BR
	 */
	private SignatureLocation(String descriptionEnUS, String descriptionPtBr) {
		// ENVELOPING carries the same texts as ATTACHED, so the descriptions alone cannot tell
		// those two apart.
		this.shortDescriptionEnUS = descriptionEnUS;
		this.shortDescriptionPtBr = descriptionPtBr;
	}

	/**
	 * Gets the short description pt br.
	 *
	 * @return Short description in pt_BR locale.
	 */
	public final String getShortDescriptionPtBr() {
		// Returns the Portuguese text fixed at construction; no locale lookup is done.
		return shortDescriptionPtBr;
	}

	/**
	 * Gets the short description en us.
	 *
	 * @return Short description in en_US locale.
	 */
	public final String getShortDescriptionEnUS() {
		return shortDescriptionEnUS;
	}

	

}
