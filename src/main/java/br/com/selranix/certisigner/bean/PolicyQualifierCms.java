/*
 * Defines the five CMS signature policy qualifiers as shared constants, with OIDs 2.16.76.1.7.1.1
 * through .5 and their policy file prefixes. The class is final with a private constructor, so no
 * other code can build new ones. PolicyQualifier.getPolicyQualifierFromOid matches an oid's first
 * part against these constants, clones the match and sets the version found in its versions list.
 * That list starts empty, so versions must be added through addPolicyQualifierVersion before any
 * lookup can succeed.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descritor de alguns atributos para padronização de assinatura em PKCS#7/CMS
 * padrão ICP-Brasil
 * 
 * 
 */
public final class PolicyQualifierCms extends PolicyQualifier {

	/* Logger */
	private static Logger logger = LoggerFactory
			.getLogger(PolicyQualifier.class);

	/* Referência básica */
	public final static PolicyQualifier AD_RB = new PolicyQualifierCms(
			"2.16.76.1.7.1.1", "PA_AD_RB", PolicyQualifier.AD_RB_EN_US,
			PolicyQualifier.AD_RB_PT_BR);

	/* Referência de tempo */
	public final static PolicyQualifier AD_RT = new PolicyQualifierCms(
			"2.16.76.1.7.1.2", "PA_AD_RT", PolicyQualifier.AD_RT_EN_US,
			PolicyQualifier.AD_RT_PT_BR);

	/* Referência de validação */
	public final static PolicyQualifier AD_RV = new PolicyQualifierCms(
			"2.16.76.1.7.1.3", "PA_AD_RV", PolicyQualifier.AD_RV_EN_US,
			PolicyQualifier.AD_RV_PT_BR);

	/* Referência completa */
	public final static PolicyQualifier AD_RC = new PolicyQualifierCms(
			"2.16.76.1.7.1.4", "PA_AD_RC", PolicyQualifier.AD_RC_EN_US,
			PolicyQualifier.AD_RC_PT_BR);

	/* Referências para Arquivamento */
	public final static PolicyQualifier AD_RA = new PolicyQualifierCms(
			"2.16.76.1.7.1.5", "PA_AD_RA", PolicyQualifier.AD_RA_EN_US,
			PolicyQualifier.AD_RA_PT_BR);

	/**
	 * Construtor privado
	 * 
	 * @param oid
	 * @param fileNamePrefix
	 * @param shortDescriptionEnUS
	 * @param shortDescriptionPtBr
	 */
	private PolicyQualifierCms(String oid, String fileNamePrefix,
			String shortDescriptionEnUS, String shortDescriptionPtBr) {
		super(oid, fileNamePrefix, shortDescriptionEnUS, shortDescriptionPtBr);

		// The logger field is declared above the constants, so it is already set when their
		// constructors reach this check. Trace output goes under the PolicyQualifier logger name.
		if (logger.isTraceEnabled()) {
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

	}
}
