/*
 * Defines the five XML-DSig signature policy qualifiers as shared constants, with OIDs
 * 2.16.76.1.7.1.6 through .10. They reuse the same file prefixes as the CMS set, so only the OID
 * tells the two apart. PolicyQualifier.getPolicyQualifierFromOid checks these after the CMS
 * constants and returns a clone carrying the matched version. Because Object.clone is shallow,
 * that clone shares the constant's versions list.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descritor de alguns atributos para padronização de assinatura em XML-DSig
 * padrão ICP-Brasil
 * 
 *
 */
public final class PolicyQualifierXmlDSig extends PolicyQualifier {

	/* Logger */
	private static Logger logger = LoggerFactory.getLogger(PolicyQualifierXmlDSig.class);

	/* Referência básica */
	public final static PolicyQualifier AD_RB = new PolicyQualifierXmlDSig("2.16.76.1.7.1.6",
			"PA_AD_RB", PolicyQualifier.AD_RB_EN_US , PolicyQualifier.AD_RB_PT_BR);

	/* Referência de tempo */
	public final static PolicyQualifier AD_RT = new PolicyQualifierXmlDSig("2.16.76.1.7.1.7",
			"PA_AD_RT", PolicyQualifier.AD_RT_EN_US, PolicyQualifier.AD_RT_PT_BR);

	/* Referência de validação */
	public final static PolicyQualifier AD_RV = new PolicyQualifierXmlDSig("2.16.76.1.7.1.8",
			"PA_AD_RV", PolicyQualifier.AD_RV_EN_US , PolicyQualifier.AD_RV_PT_BR);

	/* Referência completa */
	public final static PolicyQualifier AD_RC = new PolicyQualifierXmlDSig("2.16.76.1.7.1.9",
			"PA_AD_RC", PolicyQualifier.AD_RC_EN_US , PolicyQualifier.AD_RC_PT_BR);

	/* Referências para Arquivamento */
	public final static PolicyQualifier AD_RA = new PolicyQualifierXmlDSig(
			"2.16.76.1.7.1.10", "PA_AD_RA", PolicyQualifier.AD_RA_EN_US, PolicyQualifier.AD_RA_PT_BR);

	/**
	 * Construtor privado
	 * 
	 * @param oid
	 * @param fileNamePrefix
	 * @param shortDescriptionEnUS
	 * @param shortDescriptionPtBr
	 */
	private PolicyQualifierXmlDSig(String oid, String fileNamePrefix,
			String shortDescriptionEnUS, String shortDescriptionPtBr) {
		// The superclass constructor stores the oid, prefix and descriptions, and leaves versions
		// as an empty list.
		super(oid, fileNamePrefix, shortDescriptionEnUS, shortDescriptionPtBr);

		// This runs only after the static logger above is set, because the logger precedes the
		// constants in declaration order.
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
