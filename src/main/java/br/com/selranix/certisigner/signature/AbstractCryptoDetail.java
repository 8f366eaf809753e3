package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.QualificationCertificate;
import br.com.selranix.certisigner.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representa todas as informações que genéricas e comuns. Por exemplo, informações como
 * lista de certificados qualificados para realizar a assinatura
 */
abstract class AbstractCryptoDetail extends AbstractSignatureDetail
	implements DetailCryptoInterface {

	/** Logger SLF4J */
	private static Logger logger = LoggerFactory
		.getLogger(AbstractCryptoDetail.class);
	/**
	 * Lista de certificados que estão qualificados para realizarem a
	 * assinatura [CMS ou TSP].
	 */
	private List<QualificationCertificate> qualifiedCertificates = new ArrayList<QualificationCertificate>();

	/**
	 * Lista de certificados que não estão qualificados para realizarem a
	 * assinatura [CMS ou TSP]
	 */
	private List<QualificationCertificate> disqualifiedCertificates = new ArrayList<QualificationCertificate>();

	/**
	 * Recupera uma lista de certificados que estão qualificados para realizarem
	 * a assinatura.
	 * 
	 * @return List<QualificationCertificate>
	 */
	@Override
	public List<QualificationCertificate> getQualifiedCertificates() {
		// Returns the live list, not a copy; addQualifiedCertificates adds through this getter, so
		// an override changes where additions go.
		return this.qualifiedCertificates;
	}

	/**
	 * Recupera uma lista de certificados que não estão qualificados para
	 * realizarem a assinatura.
	 * 
	 * @return List<QualificationCertificate>
	 */
	@Override
	public List<QualificationCertificate> getDisqualifiedCertificates() {
		// Returns the live list, not a copy; addDisqualifiedCertificates adds through this getter.
		return this.disqualifiedCertificates;
	}

	/**
	 * Método que adiciona um certificado na lista de certificados qualificados.
	 * 
	 * @param qualificationCertificate
	 *            Certificado qualificado.
	 */
	public void addQualifiedCertificates(
		final QualificationCertificate qualificationCertificate) {
		// Duplicates and null are not filtered; the same certificate can be added more than once.
		getQualifiedCertificates().add(qualificationCertificate);
	}

	/**
	 * Método que adiciona um certificado na lista de certificados não
	 * qualificados.
	 * 
	 * @param qualificationCertificate
	 *            Certificado não qualificado
	 */
	public void addDisqualifiedCertificates(
		final QualificationCertificate qualificationCertificate) {
		// Duplicates and null are not filtered; nothing stops a certificate from also sitting in
		// the qualified list.
		getDisqualifiedCertificates().add(qualificationCertificate);
	}

	AbstractCryptoDetail() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}

	}
}
