package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe base que representa os dados de identificação das políticas
 * de assinatura, dados sobre a política e outras informações.<br>
 * <br>
 */
@XStreamAlias("lpa:PolicyInfo")
public class PolicyInfo {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(PolicyInfo.class);

	/**
	 * Tag que representa o período em que a política ficará em vigor.
	 * <lpa:SigningPeriod>
	 * <lpa:NotBefore>2017-09-14T00:00:00.0000000Z</lpa:NotBefore>
	 * <lpa:NotAfter>2037-12-31T00:00:00.0000000Z</lpa:NotAfter></lpa:SigningPeriod>
	 */
	@XStreamAlias("lpa:SigningPeriod")
	private SigningPeriod signingPeriod;

	/**
	 * Caso a política tenha sido revogada, é informada a data e a hora de sua
	 * revogação.
	 * <lpa:RevocationDate>2018-04-28T00:00:00.0000000Z</lpa:RevocationDate>
	 */
	@XStreamAlias("lpa:RevocationDate")
	private String revocationDate;

	/**
	 * OID que identifica a política de assinatura e a validação das assinaturas.
	 */
	@XStreamAlias("XAdES:Identifier")
	private XadesIdentifier xadesIdentifier;

	/**
	 * Contém o digest da política de validação.
	 */
	@XStreamAlias("lpa:PolicyDigestAndURI")
	private PolicyDigestAndURI policyDigestAndURI;

	/**
	 * Construtor padão.
	 */
	public PolicyInfo() {

		// Trace-only logging of the constructor signature; exceptions are ignored.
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
	 * @return signingPeriod
	 */
	public SigningPeriod getSigningPeriod() {

		return signingPeriod;
	}

	/**
	 * @param signingPeriod define signingPeriod
	 */
	public void setSigningPeriod(SigningPeriod signingPeriod) {

		this.signingPeriod = signingPeriod;
	}

	/**
	 * Descrição: Caso a política tenha sido revogada, é informada a data e a hora
	 * de sua revogação.
	 * 
	 * @return revocationDate
	 */
	public String getRevocationDate() {

		// Raw timestamp text; null means no revocation date was given.
		return revocationDate;
	}

	/**
	 * @param revocationDate define revocationDate
	 */
	public void setRevocationDate(String revocationDate) {

		this.revocationDate = revocationDate;
	}

	/**
	 * 
	 * Descrição: Retorna a data de revogação.
	 * 
	 * @return a data de revogação.
	 */
	public Date getRevocationDateDate() {

		// Parses revocationDate on every call, so a Date is never cached.
		Date date = null;

		// A null revocationDate returns null instead of being parsed, so callers must treat null
		// as "not revoked".
		if (this.revocationDate != null) {

			date = DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSS_Z(this.revocationDate);
		}

		return date;
	}

	/**
	 * @return xadesIdentifier
	 */
	public XadesIdentifier getXadesIdentifier() {

		return xadesIdentifier;
	}

	/**
	 * @param xadesIdentifier define xadesIdentifier
	 */
	public void setXadesIdentifier(XadesIdentifier xadesIdentifier) {

		this.xadesIdentifier = xadesIdentifier;
	}

	/**
	 * @return policyDigestAndURI
	 */
	public PolicyDigestAndURI getPolicyDigestAndURI() {

		// May be null when the source element is missing.
		return policyDigestAndURI;
	}

	/**
	 * @param policyDigestAndURI define policyDigestAndURI
	 */
	public void setPolicyDigestAndURI(PolicyDigestAndURI policyDigestAndURI) {

		this.policyDigestAndURI = policyDigestAndURI;
	}
}
