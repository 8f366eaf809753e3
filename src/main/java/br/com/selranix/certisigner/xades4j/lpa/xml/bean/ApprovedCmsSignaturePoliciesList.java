package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.ades.cades.signingpolicy.icpbrasil.LPAPolicyInfoV2;
import br.com.selranix.ades.cades.signingpolicy.icpbrasil.LPASignaturePoliciesListV2;
import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe responsável por representar a lista de políticas aprovadas
 * carregada a partir de um .pem no formato CMS (CAdES) com seus dados.<br>
 * <br>
 * 
 */
public class ApprovedCmsSignaturePoliciesList implements ApprovedSignaturePoliciesInterface {

	/**
	 * The logger is only consulted at trace level, in the constructor, to record which constructor
	 * ran.
	 */
	private static Logger logger = LoggerFactory.getLogger(ApprovedCmsSignaturePoliciesList.class);

	/**
	 * Contém a data otima para checar se existem novas versões desta lista de
	 * políticas de assinatura.
	 */
	private Date nextUpdate;

	/**
	 * Contém as versões de lista de políticas aprovadas.
	 */
	private String version;

	/**
	 * Contém a assinatura do arquivo.
	 */
	private Signature signature;

	/**
	 * Contém os dados de identificação das políticas de assinatura, dados sobre a
	 * política e outras informações.
	 */
	private List<PolicyInfo> policyInfos = new ArrayList<PolicyInfo>();

	/**
	 * Contém a referência para o namespace do arquivo.
	 */
	private String xmlns;

	/**
	 * 
	 * Descrição: Construtor que converte o LPASignaturePoliciesList em
	 * ApprovedCmsSignaturePoliciesList.
	 * 
	 * @param policiesList
	 */
	public ApprovedCmsSignaturePoliciesList(LPASignaturePoliciesListV2 policiesList) {

		// The isTraceEnabled guard keeps the reflective lookup below from running when trace
		// logging is off.
		if (logger.isTraceEnabled()) {

			try {
				// The anonymous Object subclass is declared inside this constructor, so
				// getEnclosingConstructor returns this constructor and its parameter types can be
				// logged; any exception is swallowed so logging never stops construction.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());

			} catch (Exception e) {

				// Não faz nada.
			}
		}

		// nextUpdate is kept as a Date here, unlike the XML list, which keeps the raw string.
		this.nextUpdate = policiesList.getNextUpdate();

		// The raw List cast is needed because the source list is untyped; an element that is not
		// an LPAPolicyInfoV2 fails with ClassCastException inside this loop. An empty list leaves
		// policyInfos empty, not null.
		for (LPAPolicyInfoV2 policyInfoV2 : (List<LPAPolicyInfoV2>) (List) policiesList.getPolicyInfos().getPolicyInfoList()) {

			// Only the URI is copied, so the resulting PolicyDigestAndURI always has a null
			// policyDigest.
			PolicyDigestAndURI policyDigestAndURI = new PolicyDigestAndURI();
			policyDigestAndURI.setPolicyURI(policyInfoV2.getPolicyURI());

			XadesIdentifier identifier = new XadesIdentifier();
			identifier.setOid(policyInfoV2.getPolicyOID());

			SigningPeriod period = new SigningPeriod();
			// Dates are turned into strings so this bean has the same shape as PolicyInfo read
			// from XML; a null date gives a null string.
			period.setNotBefore(getStringDate(policyInfoV2.getSigningPeriodNotBefore()));
			period.setNotAfter(getStringDate(policyInfoV2.getSigningPeriodNotAfter()));

			PolicyInfo info = new PolicyInfo();
			info.setPolicyDigestAndURI(policyDigestAndURI);
			info.setXadesIdentifier(identifier);
			info.setSigningPeriod(period);

			// The revocation date is set only when present, so getRevocationDateDate on the result
			// returns null for policies that are not revoked.
			if (policyInfoV2.getRevocationDate() != null) {
				info.setRevocationDate(getStringDate(policyInfoV2.getRevocationDate()));
			}

			this.policyInfos.add(info);
		}
	}

	/**
	 * 
	 * Descrição: Formata um objeto Date para um valor String.
	 * 
	 * @param date a data.
	 * @return a data formatada.
	 */
	public String getStringDate(Date date) {

		// Returns null for a null date instead of calling the formatter.
		String date_ = null;

		if (date != null) {

			date_ = DateUtil.getDateFORMATTER_YYYYsMMsDDTHHsMMsSSsSSS_Z(date);
		}

		return date_;
	}

	/**
	 * @return nextUpdate
	 */
	@Override
	public Date getNextUpdateDate() {

		return nextUpdate;
	}

	/**
	 * Unlike getStringDate, there is no null check here, so the formatter receives nextUpdate even
	 * when it is null.
	 */
	@Override
	public String getNextUpdate() {

		return DateUtil.getDateFORMATTER_YYYYsMMsDDTHHsMMsSSsSSS_Z(this.nextUpdate);
	}

	/**
	 * Intentionally does nothing: nextUpdate comes only from the constructor, so calls through the
	 * interface are ignored.
	 */
	@Override
	public void setNextUpdate(String nextUpdate) {

		// Não implementado.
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

		// Returns the internal list itself, so callers that add to it change this object.
		return policyInfos;
	}

	/**
	 * @param policyInfos define policyInfos
	 */
	@Override
	public void setPolicyInfos(List<PolicyInfo> policyInfos) {

		// Replaces the list reference; a null argument makes later getPolicyInfos calls return
		// null.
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
