// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.LegalPersonInformation (ICP-Brasil e-CNPJ data).
package br.com.esec.sdk.certificate;

import java.util.Date;
import java.util.Map;

/** ICP-Brasil data of a legal person (otherNames 2.16.76.1.3.2, .3, .4 and .7). */
public class LegalPersonInformation extends ICPBrasilInformation {

	LegalPersonInformation(Map<String, String> values) {
		super(values);
	}

	/** CNPJ (3.3). */
	public String getCNPJ() {
		return value(OID_PJ_CNPJ);
	}

	/** Name of the responsible person (3.2). */
	public String getNomeResponsavel() {
		return value(OID_PJ_NOME_RESPONSAVEL);
	}

	/** Birth date of the responsible person (3.4, positions 0-8). */
	public Date getDataNascimentoResponsavel() {
		return date(OID_PJ_DADOS_RESPONSAVEL);
	}

	/** CPF of the responsible person (3.4, positions 8-19). */
	public String getCPFResponsavel() {
		return field(OID_PJ_DADOS_RESPONSAVEL, 8, 19);
	}

	/** NIS of the responsible person (3.4, positions 19-30). */
	public String getNISResponsavel() {
		return field(OID_PJ_DADOS_RESPONSAVEL, 19, 30);
	}

	/** RG of the responsible person (3.4, positions 30-45). */
	public String getRGResponsavel() {
		return field(OID_PJ_DADOS_RESPONSAVEL, 30, 45);
	}

	/** RG issuing agency and state of the responsible person (3.4, from position 45). */
	public String getOrgaoEmissorRGResponsavel() {
		return field(OID_PJ_DADOS_RESPONSAVEL, 45, -1);
	}

	/** CEI (3.7). */
	public String getCEI() {
		return value(OID_PJ_CEI);
	}
}
