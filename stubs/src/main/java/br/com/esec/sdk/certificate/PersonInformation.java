// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.PersonInformation (ICP-Brasil e-CPF data).
package br.com.esec.sdk.certificate;

import java.util.Date;
import java.util.Map;

/** ICP-Brasil data of a natural person (otherNames 2.16.76.1.3.1, .5 and .6). */
public class PersonInformation extends ICPBrasilInformation {

	PersonInformation(Map<String, String> values) {
		super(values);
	}

	/** Birth date (3.1, positions 0-8). */
	public Date getDataNascimento() {
		return date(OID_PF_DADOS_TITULAR);
	}

	/** CPF (3.1, positions 8-19). */
	public String getCPF() {
		return field(OID_PF_DADOS_TITULAR, 8, 19);
	}

	/** NIS / PIS / PASEP (3.1, positions 19-30). */
	public String getNIS() {
		return field(OID_PF_DADOS_TITULAR, 19, 30);
	}

	/** RG (3.1, positions 30-45). */
	public String getRG() {
		return field(OID_PF_DADOS_TITULAR, 30, 45);
	}

	/** RG issuing agency followed by its state, e.g. "SSPSP" (3.1, from position 45). */
	public String getOrgaoEmissor() {
		return field(OID_PF_DADOS_TITULAR, 45, -1);
	}

	/** Voter registration number (3.5, positions 0-12). */
	public String getInscricaoTituloEleitor() {
		return field(OID_PF_TITULO_ELEITOR, 0, 12);
	}

	/** Voter zone (3.5, positions 12-15). */
	public String getZonaEleitoral() {
		return field(OID_PF_TITULO_ELEITOR, 12, 15);
	}

	/** Voter section (3.5, positions 15-19). */
	public String getSecaoEleitoral() {
		return field(OID_PF_TITULO_ELEITOR, 15, 19);
	}

	/** Voter city followed by its state (3.5, from position 19). */
	public String getMunicipioUFEleitoral() {
		return field(OID_PF_TITULO_ELEITOR, 19, -1);
	}

	/** CEI (3.6). */
	public String getCEI() {
		return value(OID_PF_CEI);
	}
}
