package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import java.util.Date;
import java.util.List;

/**
 * 
 * Descrição: Interface base que representa os dados da lista de políticas de assinaturas aprovadas no formato XML (XAdES) ou CMS (CAdES).<br>
 * <br>
 * 	
 */
public interface ApprovedSignaturePoliciesInterface {
	
	/**
	 * 
	 * Descrição: @return NextUpdate - Contém a data otima para checar se existem novas versões desta lista de políticas de assinatura.
	 */
	Date getNextUpdateDate();
	
	/**
	 * 
	 * Descrição: Retorna NextUpdate - Contém a data otima para checar se existem novas versões desta lista de políticas de assinatura.
	 * 
	 * @return nextUpdate
	 */
	String getNextUpdate();

	/**
	 * 
	 * Descrição: Atualiza NextUpdate - Contém a data otima para checar se existem novas versões desta lista de políticas de assinatura.
	 * 
	 * @param nextUpdate define nextUpdate
	 */
	void setNextUpdate(String nextUpdate);

	/** 
	 * 
	 * Descrição: Retorna version - Contém as versões de lista de políticas aprovadas.
	 * 
	 * @return version 
	 */
	String getVersion();

	/**
	 * 
	 * Descrição: Atualiza version - Contém as versões de lista de políticas aprovadas.
	 * 
	 * @param version define version 
	 */
	void setVersion(String version);

	/**
	 * 
	 * Descrição: Retorna signature - Contém a assinatura do arquivo.
	 * 
	 * @return the signature
	 */
	Signature getSignature();

	/**
	 * 
	 * Descrição: Atualiza signature - Contém a assinatura do arquivo.
	 * 
	 * @param signature define the signature
	 */
	void setSignature(Signature signature);

	/**
	 * 
	 * Descrição: Retorna policyInfos - Contém os dados de identificação das políticas de assinatura, dados sobre a política e outras informações.
	 * 
	 * @return policyInfos
	 */
	List<PolicyInfo> getPolicyInfos();

	/**
	 * 
	 * Descrição: Atualiza policyInfos - Contém os dados de identificação das políticas de assinatura, dados sobre a política e outras informações.
	 * 
	 * @param policyInfos define policyInfos
	 */
	void setPolicyInfos(List<PolicyInfo> policyInfos);
	
	/**
	 * 
	 * Descrição: Retorna o namespace do arquivo.
	 * 
	 * @return xmlns
	 */
	String getXmlns();
	
	/**
	 * 
	 * Descrição: Atualiza o namespace do arquivo.
	 * 
	 * @param xmlns define xmlns
	 */
	void setXmlns(String xmlns);
}
