package br.com.selranix.certisigner.xades4j.lpa.xml.bean;

import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descrição: Classe representa o período em que a política ficará em vigor.<br>
 * <br>
 * 
 */
@XStreamAlias("lpa:SigningPeriod")
public class SigningPeriod {

	/**
	 * The logger is used only by the constructor at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger(SigningPeriod.class);

	/**
	 * <lpa:NotAfter>2037-12-31T00:00:00.0000000Z</lpa:NotAfter>
	 */
	@XStreamAlias("lpa:NotAfter")
	private String notAfter;

	/**
	 * <lpa:NotBefore>2017-09-14T00:00:00.0000000Z</lpa:NotBefore>
	 */
	@XStreamAlias("lpa:NotBefore")
	private String notBefore;

	/**
	 * Construtor padrão.
	 */
	public SigningPeriod() {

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
	 * 
	 * Descrição: Retorna a data final do período de vigência.
	 * 
	 * @return a data final, ou null se não informada.
	 */
	public Date getNotAfterDate() {

		// Parsed on each call; a missing notAfter returns null, which this class does not treat as
		// unbounded or as expired.
		Date date = null;

		if (this.notAfter != null) {

			date = DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSS_Z(this.notAfter);
		}

		return date;
	}

	/**
	 * @return notAfter
	 */
	public String getNotAfter() {

		// Raw text as read from XML, or as formatted by the CMS list constructor.
		return notAfter;
	}

	/**
	 * @param notAfter define notAfter
	 */
	public void setNotAfter(String notAfter) {

		this.notAfter = notAfter;
	}

	/**
	 * 
	 * Descrição: Retorna a data inicial do período de vigência.
	 * 
	 * @return a data inicial, ou null se não informada.
	 */
	public Date getNotBeforeDate() {

		// A missing notBefore returns null without calling the parser.
		Date date = null;

		if (this.notBefore != null) {

			date = DateUtil.getDateYYYYsMMsDDTHHsMMsSSsSSS_Z(this.notBefore);
		}

		return date;
	}

	/**
	 * @return notBefore
	 */
	public String getNotBefore() {

		return notBefore;
	}

	/**
	 * @param notBefore define notBefore
	 */
	public void setNotBefore(String notBefore) {

		this.notBefore = notBefore;
	}
}
