// Stand-in for the e-Sec SDK class br.com.esec.sdk.certificate.ICPBrasilInformation: the ICP-Brasil data
// carried as subjectAltName otherNames 2.16.76.1.3.x (layout of DOC-ICP-04).
package br.com.esec.sdk.certificate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Extension;
import br.com.esec.pkix.x509.extns.X509SubjectAltNameExtension;
import br.com.esec.pkix.x509.imp.X509GeneralName;
import br.com.esec.pkix.x509.imp.X509GeneralNameListQuery;
import br.com.esec.pkix.x509.imp.X509OtherName;

/** ICP-Brasil person (PF) or legal person (PJ) data of a certificate. */
public abstract class ICPBrasilInformation {

	/** PF: birth date, CPF, NIS, RG and issuing agency of the holder. */
	public static final String OID_PF_DADOS_TITULAR = "2.16.76.1.3.1";
	/** PJ: name of the responsible person. */
	public static final String OID_PJ_NOME_RESPONSAVEL = "2.16.76.1.3.2";
	/** PJ: CNPJ. */
	public static final String OID_PJ_CNPJ = "2.16.76.1.3.3";
	/** PJ: birth date, CPF, NIS, RG and issuing agency of the responsible person. */
	public static final String OID_PJ_DADOS_RESPONSAVEL = "2.16.76.1.3.4";
	/** PF: voter registration. */
	public static final String OID_PF_TITULO_ELEITOR = "2.16.76.1.3.5";
	/** PF: CEI. */
	public static final String OID_PF_CEI = "2.16.76.1.3.6";
	/** PJ: CEI. */
	public static final String OID_PJ_CEI = "2.16.76.1.3.7";

	private final Map<String, String> values;

	ICPBrasilInformation(Map<String, String> values) {
		this.values = values;
	}

	/** The ICP-Brasil data of a certificate, or null when it carries no PF or PJ otherNames. */
	public static ICPBrasilInformation getICPBrasilInformation(X509CertificateImpl cert) {
		X509Extension ext = cert.getExtensions().getExtension(X509SubjectAltNameExtension.OID);
		if (ext == null) {
			return null;
		}
		Map<String, String> values = new HashMap<>();
		for (X509GeneralName gn : ((X509SubjectAltNameExtension) ext).getNames().get(new X509GeneralNameListQuery.TYPE(0))) {
			X509OtherName on = (X509OtherName) gn;
			if (on.getOid().startsWith("2.16.76.1.3.") && on.getText() != null) {
				values.put(on.getOid(), on.getText());
			}
		}
		if (values.containsKey(OID_PF_DADOS_TITULAR) || values.containsKey(OID_PF_TITULO_ELEITOR)
				|| values.containsKey(OID_PF_CEI)) {
			return new PersonInformation(values);
		}
		if (values.containsKey(OID_PJ_CNPJ) || values.containsKey(OID_PJ_NOME_RESPONSAVEL)
				|| values.containsKey(OID_PJ_DADOS_RESPONSAVEL) || values.containsKey(OID_PJ_CEI)) {
			return new LegalPersonInformation(values);
		}
		return null;
	}

	/** Hook kept for the SDK's API: the ICP-Brasil otherNames need no registration (read as plain otherNames). */
	public static void registerOtherNames() {
		// every otherName is decoded as X509OtherName, whose text is read above
	}

	/** Whole value of an otherName (trimmed), or null when absent. */
	String value(String oid) {
		String v = values.get(oid);
		return v == null ? null : v.trim();
	}

	/** Characters [from, to) of an otherName (to = -1 for the rest), trimmed; null when absent or too short. */
	String field(String oid, int from, int to) {
		String v = values.get(oid);
		if (v == null || v.length() <= from) {
			return null;
		}
		int end = to < 0 ? v.length() : Math.min(to, v.length());
		return v.substring(from, end).trim();
	}

	/** The date ddMMyyyy at the start of an otherName, or null when absent, zero-filled or invalid. */
	Date date(String oid) {
		String d = field(oid, 0, 8);
		if (d == null || d.length() < 8 || d.matches("0+")) {
			return null;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyy");
		fmt.setLenient(false);
		try {
			return fmt.parse(d);
		} catch (ParseException e) {
			return null;
		}
	}
}
