package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapeamento com elementos possíveis presentes em certificados digitais
 *
 */
public final class Information {

	/* Logger */
	private static Logger logger = LoggerFactory.getLogger(Information.class);

	/**
	 * Common name
	 */
	public static final Information X509PRINCIPAL_COMMON_NAME = new Information(
			"X509PRINCIPAL_COMMON_NAME");

	/**
	 * Email
	 */
	public static final Information X509PRINCIPAL_EMAIL_ADDRESS = new Information(
			"X509PRINCIPAL_EMAIL_ADDRESS");

	/**
	 * Organization name
	 */
	public static final Information X509PRINCIPAL_ORGANIZATION_NAME = new Information(
			"X509PRINCIPAL_ORGANIZATION_NAME");

	/**
	 * Serial number
	 */
	public static final Information X509PRINCIPAL_SERIAL_NUMBER = new Information(
			"X509PRINCIPAL_SERIAL_NUMBER");

	/**
	 * Validade do certificado - início
	 */
	public static final Information CERTIFICATE_VALIDADE_INICIO = new Information(
			"CERTIFICATE_VALIDADE_INICIO");

	/**
	 * Validade do certificado - fim
	 */
	public static final Information CERTIFICATE_VALIDADE_FIM = new Information(
			"CERTIFICATE_VALIDADE_FIM");

	/**
	 * Emissor do Certificado 
	 */
	public static final Information CERTIFICATE_ISSUER = new Information(
			"CERTIFICATE_ISSUER");
	
	/**
	 * UPN 
	 */
	public static final Information X509PRINCIPAL_UPN = new Information(
			"X509PRINCIPAL_UPN");

	/**
	 * Campo Informações de e-CPF/e-CNPJ
	 */
	public static final Information eCPF_OU_eCNPJ = new Information(
			"eCPF_OU_CNPJ");

	/**
	 * Informações de e-CPF
	 */
	public static final Information eCPF_INFO = new Information("eCPF");

	// Atributos existentes na estrutura de e-CPF
	
	/**
	 * CPF
	 */
	public static final Information eCPF_INFO_CPF = new Information("eCPF_Cpf");

	/**
	 * PIS/PASEP
	 */
	public static final Information eCPF_INFO_PIS_PASEP = new Information(
			"eCPF_PisPasep");

	/**
	 * RG
	 */
	public static final Information eCPF_INFO_RG = new Information("eCPF_Rg");

	/**
	 * Data de nascimento
	 */
	public static final Information eCPF_INFO_DT_NASCIMENTO = new Information(
			"eCPF_DtNascimento");

	/**
	 * Organização emissora do RG
	 */
	public static final Information eCPF_INFO_RG_ORGAO_EMISSOR = new Information(
			"eCPF_OrgaoEmissorRG");

	/**
	 * CEI
	 */
	public static final Information eCPF_INFO_CEI = new Information("eCPF_Cei");

	/**
	 * Título de eleitor - Número
	 */
	public static final Information eCPF_INFO_TITULO_ELEITORAL_NUMERO = new Information(
			"eCPF_TituloNumero");

	/**
	 * Título de eleitor - Zona
	 */
	public static final Information eCPF_INFO_TITULO_ELEITORAL_ZONA = new Information(
			"eCPF_TituloZona");

	/**
	 * Título de eleitor - Seção
	 */
	public static final Information eCPF_INFO_TITULO_ELEITORAL_SECAO = new Information(
			"eCPF_TituloSecao");

	/**
	 * Título de eleitor - Município UF
	 */
	public static final Information eCPF_INFO_TITULO_ELEITORAL_MUNICIPIO_UF = new Information(
			"eCPF_TituloMunicipioUf");

	/**
	 * Informações de e-CNPJ
	 */
	public static final Information eCNPJ_INFO = new Information("eCNPJ");

	/**
	 * CPF do Responsável
	 */
	public static final Information eCNPJ_INFO_CPF_RESPONSAVEL = new Information(
			"eCNPJ_CpfResp");

	/**
	 * PIS/PASEP do Responsável
	 */
	public static final Information eCNPJ_INFO_PIS_PASEP_RESPONSAVEL = new Information(
			"eCNPJ_PisPasepResp");

	/**
	 * Data de Nascimento do Responsável
	 */
	public static final Information eCNPJ_INFO_DT_NASCIMENTO_RESPONSAVEL = new Information(
			"eCNPJ_DtNascimentoResp");

	/**
	 * RG do Responsável
	 */
	public static final Information eCNPJ_INFO_RG_RESPONSAVEL = new Information(
			"eCNPJ_RgResp");

	/**
	 * Orgão emissor do RG do Responsável
	 */
	public static final Information eCNPJ_INFO_RG_ORGAO_EMISSOR_RESPONSAVEL = new Information(
			"eCNPJ_OrgaoEmissorRgResp");

	/**
	 * Nome do Responsável
	 */
	public static final Information eCNPJ_INFO_NOME_RESPONSAVEL = new Information(
			"eCNPJ_NomeResp");

	/**
	 * CNPJ
	 */
	public static final Information eCNPJ_INFO_CNPJ = new Information(
			"eCNPJ_Cnpj");

	/**
	 * CEI
	 */
	public static final Information eCNPJ_INFO_CEI = new Information("eCNPJ_Cei");

	/*
	 * Valor do mapeamento
	 */
	private String name = null;

	/**
	 * Construtor
	 * 
	 * @param name
	 */
	private Information(String name) {

		// The logger field is declared above the constants on purpose: each constant runs this
		// constructor during static initialization, and a logger still null here would throw and
		// leave the class unusable.
		if (logger.isTraceEnabled()) {
			// Any failure of the trace helper is swallowed, so logging can never stop a constant
			// from being created.
			try {
				// The anonymous class is created inside this constructor, so
				// getEnclosingConstructor returns this constructor and its parameter types are
				// what gets logged.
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

		// Instances exist only as the constants above and equals is not overridden, so constants
		// compare by identity; the stored string need not match the field name, e.g. eCPF_INFO
		// holds "eCPF".
		this.name = name;
	}

	/**
	 * Retorna a string associada com a constante
	 * 
	 * @return String
	 */
	public final String getValue() {
		// Returns the string given at construction, not the Java field name.
		return this.name;
	}

}
