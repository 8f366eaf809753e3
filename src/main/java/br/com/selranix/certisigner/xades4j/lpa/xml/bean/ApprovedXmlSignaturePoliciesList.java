package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe responsável por representar a lista de políticas aprovadas carregada a partir de um .xml no formato XAdES com seus dados.<br>
 * <br>
 * 
 */
@XStreamAlias("lpa:ApprovedSignaturePoliciesList")
public class ApprovedXmlSignaturePoliciesList implements ApprovedSignaturePoliciesInterface {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(ApprovedXmlSignaturePoliciesList.class);

	/**
	 * Contém a data otima para checar se existem novas versões desta lista de políticas de assinatura.
	 */
	@XStreamAlias("lpa:NextUpdate")
	private String nextUpdate;

	/**
	 * Contém as versões de lista de políticas aprovadas.
	 */
	@XStreamAlias("lpa:Version")
	private String version;

	/**
	 * Contém a assinatura do arquivo.
	 */
	@XStreamAlias("ds:Signature")
	private Signature signature;

	/**
	 * Contém os dados de identificação das políticas de assinatura, dados sobre a política e outras informações.
	 */
	@XStreamImplicit
	private List<PolicyInfo> policyInfos;
	
	/**
	 * Contém a referência para o namespace do arquivo.
	 */
	@XStreamAlias("lpa:xmlns")
	@XStreamAsAttribute
	private String xmlns;
	
	/**
	 * 
	 * Descrição: Construtor padrão.
	 */
	public ApprovedXmlSignaturePoliciesList() {
		
		// XStream creates this bean through the default constructor, and the fields are filled in
		// afterwards; this block only logs.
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
	 * Parses the raw NextUpdate text read from XML; absent text gives null rather than calling the
	 * parser.
	 */
	@Override
	public Date getNextUpdateDate() {
	
		Date date = null;
		
		if(this.nextUpdate != null) {
			
			date = DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSS_Z(this.nextUpdate);
		}
		
		return date;
	}
	
	/**
	 * @return nextUpdate
	 */
	@Override
	public String getNextUpdate() {
	
		// Returns the text exactly as read from XML, without parsing or normalising it.
		return nextUpdate;
	}

	/**
	 * @param nextUpdate define nextUpdate 
	 */
	@Override
	public void setNextUpdate(String nextUpdate) {
	
		this.nextUpdate = nextUpdate;
	}

	/**
	 * @return version
	 */
	@Override
	public String getVersion() {
	
		return version;
	}

	/**
	 * @param version define version
	 */
	@Override
	public void setVersion(String version) {
	
		this.version = version;
	}

	/**
	 * @return signature
	 */
	@Override
	public Signature getSignature() {
	
		return signature;
	}

	/**
	 * @param signature define signature
	 */
	@Override
	public void setSignature(Signature signature) {
	
		this.signature = signature;
	}

	/**
	 * @return policyInfos
	 */
	@Override
	public List<PolicyInfo> getPolicyInfos() {
	
		// policyInfos has no initial value, so it stays null until XStream fills it or the setter
		// is called.
		return policyInfos;
	}

	/**
	 * @param policyInfos define policyInfos
	 */
	@Override
	public void setPolicyInfos(List<PolicyInfo> policyInfos) {
	
		this.policyInfos = policyInfos;
	}

	/**
	 * @return xmlns
	 */
	@Override
	public String getXmlns() {
	
		return xmlns;
	}

	/**
	 * @param xmlns define xmlns
	 */
	@Override
	public void setXmlns(String xmlns) {
	
		this.xmlns = xmlns;
	}
}
