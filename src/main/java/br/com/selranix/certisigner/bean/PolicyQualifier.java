package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descritor de atributos para assinaturas padrão ICP-Brasil
 * 
 * 
 */
public abstract class PolicyQualifier implements Cloneable {

	/* Logger */
	private static Logger logger = LoggerFactory
			.getLogger(PolicyQualifier.class);

	/* Chaves de descrição de alguns campos */
	public static final String AD_RB_EN_US = "Basic Reference";
	/**
	 * English and Portuguese description pairs handed to the CMS and XML-DSig constants.
	 */
	public static final String AD_RB_PT_BR = "Referência Básica";
	public static final String AD_RT_EN_US = "Time Reference";
	public static final String AD_RT_PT_BR = "Referência de Tempo";
	public static final String AD_RV_EN_US = "Validation References";
	public static final String AD_RV_PT_BR = "Referências para Validação";
	public static final String AD_RC_EN_US = "Complete References";
	public static final String AD_RC_PT_BR = "Referências Completas";
	public static final String AD_RA_EN_US = "Keeping References";
	public static final String AD_RA_PT_BR = "Referências para Arquivamento";
		
	/* Iniciador vazio de inicialização do campo */
	private String shortDescriptionEnUS = null;

	/* Iniciador vazio de inicialização do campo */
	private String shortDescriptionPtBr = null;

	/* Iniciador vazio de inicialização do campo */
	private String oid = null;

	/* Iniciador vazio de inicialização do nome dos arquivos de Policy */
	private String fileNamePrefix = null;

	/* Iniciador vazio da versão do Qualifier */
	private PolicyQualifierVersion version;

	/* Lista de versões (Pode com o passar do tempo ter várias */
	protected List<PolicyQualifierVersion> versions = new ArrayList<PolicyQualifierVersion>();

	/**
	 * Construtor
	 * 
	 * @param oid Object Identifier
	 * @param fileNamePrefix Prefixo para o nome dos arquivos de Policy
	 * @param shortDescriptionEnUS Descrição curta em inglês
	 * @param shortDescriptionPtBr Descrição curta em português
	 */
	protected PolicyQualifier(String oid, String fileNamePrefix,
			String shortDescriptionEnUS, String shortDescriptionPtBr) {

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

		this.oid = oid;
		this.shortDescriptionEnUS = shortDescriptionEnUS;
		this.shortDescriptionPtBr = shortDescriptionPtBr;
		this.fileNamePrefix = fileNamePrefix;
	}

	/**
	 * Getter (Obtém o prefixo dos arquivos de policy)
	 * 
	 * @return String
	 */
	public String getFileNamePrefix() {
		return this.fileNamePrefix;
	}

	/**
	 * Getter (Obtém o OID)
	 * 
	 * @return String
	 */
	public String getOid() {
		return this.oid;
	}

	/**
	 * Setter
	 * 
	 * @param version
	 */
	public void setPolicyQualifierVersion(PolicyQualifierVersion version) {
		this.version = version;
	}

	/**
	 * Retorna a versão a partir do objeto de identificação
	 * 
	 * @param oid
	 * @return PolicyQualifierVersion
	 */
	public PolicyQualifierVersion getPolicyQualifierVersionFromOid(String oid) {

		PolicyQualifierVersion version = null;

		if (logger.isTraceEnabled()) {
			Utilities
					.printLogMethod(logger, new Object() {
					}.getClass().getEnclosingMethod()
							);
		}

		/* Captura o complemento do oid informado */
		logger.debug("oid: {}", oid);
		// oidRightPart is dereferenced below, so a null result here ends in a
		// NullPointerException.
		String oidRightPart = PolicyUtil.getOidComplement(oid);

		/* Itera por todos os versions fazendo o match do complemento */
		for (PolicyQualifierVersion v : versions) {
			// There is no break, so when several versions share a complement the last one added
			// wins; the match ignores case, and null is returned when none matches or the list is
			// empty.
			if (oidRightPart.equalsIgnoreCase(v.getOidComplement())) {
				version = v;
			}
		}

		return version;
	}

	/**
	 * Insere um novo no elemento
	 * 
	 * @param policyQualifierVersion
	 */
	public void addPolicyQualifierVersion(
			PolicyQualifierVersion policyQualifierVersion) {
		// No duplicate check; list order decides which duplicate a lookup returns.
		this.versions.add(policyQualifierVersion);
	}

	/**
	 * Método para limpar as versões em memória
	 */
	public void clearVersions() {
		// After clearing, every OID lookup returns null until versions are added again.
		this.versions.clear();
	}

	/**
	 * Método estático que retorna o qualifier completo apartir de um OID de um
	 * policy identifier
	 * 
	 * @param oid
	 * @return PolicyQualifier
	 */
	public static PolicyQualifier getPolicyQualifierFromOid(String oid) {

		/* Trata e converte o OID informado */
		PolicyQualifier p = null;
		// CMS constants are tried first, then XML-DSig; their OIDs differ, so at most one branch
		// matches.
		String oidLeftPart = PolicyUtil.getOidFirstPart(oid);

		/* PolicyQualifierCms */
		if (oidLeftPart.equalsIgnoreCase(PolicyQualifierCms.AD_RB.getOid())) {
			p = PolicyQualifierCms.AD_RB;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierCms.AD_RT
				.getOid())) {
			p = PolicyQualifierCms.AD_RT;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierCms.AD_RV
				.getOid())) {
			p = PolicyQualifierCms.AD_RV;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierCms.AD_RC
				.getOid())) {
			p = PolicyQualifierCms.AD_RC;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierCms.AD_RA
				.getOid())) {
			p = PolicyQualifierCms.AD_RA;
		} else

		/*
		 * 
		 * PolicyQualifierXmlDSig
		 */
		if (oidLeftPart
				.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RB.getOid())) {
			p = PolicyQualifierXmlDSig.AD_RB;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RT
				.getOid())) {
			p = PolicyQualifierXmlDSig.AD_RT;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RV
				.getOid())) {
			p = PolicyQualifierXmlDSig.AD_RV;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RC
				.getOid())) {
			p = PolicyQualifierXmlDSig.AD_RC;
		} else if (oidLeftPart.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RA
				.getOid())) {
			p = PolicyQualifierXmlDSig.AD_RA;
		}

		if (p != null) {
			PolicyQualifierVersion version = p
					.getPolicyQualifierVersionFromOid(oid);
			// The version is stored on a per-call copy of the shared static constant, so one
			// lookup does not change what other callers see.
			try {
				p = (PolicyQualifier) p.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			p.setPolicyQualifierVersion(version);
		}

		/* Retorna o valor encontrado */
		return (p == null || p.version == null) ? null : p;
	}

	/**
	 * Getter do campo versions
	 * 
	 * @return java.util.List<PolicyQualifierVersion>
	 */
	public List<PolicyQualifierVersion> getVersions() {
		// The live list is returned; changes made through it affect later lookups.
		return this.versions;
	}
	

	/**
	 * Getter do campo shortDescriptionEnUS
	 * 
	 * @return String
	 */
	public String getShortDescriptionEnUS() {
		return this.shortDescriptionEnUS;
	}

	/**
	 * Getter do campo shortDescriptionPtBr
	 * 
	 * @return String
	 */
	public String getShortDescriptionPtBr() {
		return this.shortDescriptionPtBr;
	}

	/**
	 * Getter do campo version
	 * 
	 * @return PolicyQualifierVersion
	 */
	public PolicyQualifierVersion getVersion() {
		return this.version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(PolicyQualifierVersion version) {
		// Writes the same field as setPolicyQualifierVersion.
		this.version = version;
	}

}
