/*
 * Loads X.509 certificates from streams, byte arrays, file paths or base64 text and turns them
 * into CertificateInformation beans for signing code. parseCertificate is the hub. The overloads
 * that take raw input first go through getX509Certificate. The X509Certificate overload then reads
 * subject, issuer, alternative names and policy through the esec X509CertificateImpl, and parses
 * the same encoding again with the BouncyCastle provider for key usage and thumbprints. ICP-Brasil
 * natural-person or legal-person fields are copied when the esec SDK finds them. The other static
 * helpers split distinguished-name strings, map policy OIDs to class labels and format hex, CPF
 * and key-usage text, with no state shared beyond the logger.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.PolicyUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.misc.BaseConvertion;
import br.com.esec.pkix.x509.AlgorithmMap;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.pkix.x509.extns.X509SubjectAltNameExtension;
import br.com.esec.pkix.x509.imp.X509GeneralName;
import br.com.esec.pkix.x509.imp.X509GeneralNameList;
import br.com.esec.pkix.x509.imp.X509GeneralNameListQuery;
import br.com.esec.pkix.x509.imp.X509OtherName;
import br.com.esec.pkix.x509.imp.X509RFC822Name;
import br.com.esec.pkix.x509.microsoft.UPN_OtherName;
import br.com.esec.sdk.certificate.ICPBrasilInformation;
import br.com.esec.sdk.certificate.LegalPersonInformation;
import br.com.esec.sdk.certificate.PersonInformation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared final with a private constructor, so every member is used statically.
 */
public final class CertificateParser {

	/**
	 * Shared by every static method; each method checks isTraceEnabled first, so the reflective
	 * entry logging costs nothing when tracing is off.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(CertificateParser.class);

	private CertificateParser() {
		// Only trace logging happens here: the anonymous Object subclass is a reflection idiom
		// whose getEnclosingConstructor yields this constructor, so its parameter types can be
		// logged; any reflection or logging failure is swallowed so construction cannot fail.
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(
						logger,
						new Object() {
						}.getClass().getEnclosingConstructor()
								.getParameterTypes());
			} catch (final Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Looks up one attribute in a distinguished-name string such as "CN=Test, O=Org" and returns
	 * its value with double quotes escaped as \", or "" when no attribute key matches.
	 */
	public static final String getField(final String subject, final String field) {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String ret = "";
		// Uses ", " as the separator when the DN contains it anywhere, otherwise a bare comma;
		// e.g. "CN=X,O=Y" splits into "CN=X" and "O=Y".
		final String[] f = subject.split(subject.indexOf(", ") == -1 ? ","
				: ", ");
		for (int i = 0; i < f.length; i++) {
			// Only the text between the first and second '=' is kept, the key is compared after
			// trimming but case-sensitively, and the first matching attribute wins.
			final String[] s = f[i].split("=");
			if (s[0].trim().equals(field)) {
				ret = s[1].replace("\"", "\\\"");
				break;
			}
		}
		return ret;
	}

	/**
	 * Retorna um determinado atributo do emissor do certificado
	 * 
	 * ISSUER = 'Common Name', 'Organizational Unit Name' e 'Organization Name'
	 * 
	 * 
	 * @param dnIssuer
	 * @param attributeName
	 * @return
	 */
	public static final String getIssuer(final String dnIssuer,
			final String attributeName) {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Unlike getField, this always splits on ", " and matches by prefix, so the first field
		// that starts with attributeName is taken.
		final String[] fields = dnIssuer.split(", ");

		String issuer = "";

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].startsWith(attributeName)) {
				// replaceFirst treats attributeName + "=" as a regular expression; the remaining
				// value gets its double quotes escaped.
				issuer = fields[i].replaceFirst(attributeName + "=", "")
						.replace("\"", "\\\"");
				break;
			}
		}

		return issuer;
	}

	public static final String formatSerialNumber(final String hs) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String s = "";
		int c = 0;

		// c counts characters and every second one emits the pair ending at i, so "0A1B2C" becomes
		// "0A 1B 2C " with a trailing space, and an odd final character is dropped.
		for (int i = 0; i < hs.length(); i++) {
			c++;

			if (c == 2) {
				s += hs.substring(i - 1, i + 1) + " ";
				c = 0;
			}
		}

		return s;

	}

	public static final String formatPublicKey(final String hs) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		String s = "";
		int c = 0;
		int l = 0;

		for (int i = 0; i < hs.length(); i++) {
			c++;
			if (c == 2) {
				s += hs.substring(i - 1, i + 1) + " ";
				c = 0;
				l++;

				// Same pairing as formatSerialNumber, plus a CRLF after every 28 pairs, that is
				// every 56 hex characters or 28 bytes of key.
				if (l == 28) {
					s += "\r\n";
					l = 0;
				}
			}
		}

		return s;

	}

	/**
	 * Analisa um certificado
	 * 
	 * @param xc
	 * @throws SignerException
	 */
	public static CertificateInformation parseCertificate(
			final X509Certificate xc) throws SignerException {
		// Builds the bean in three passes: names, policy and SAN data from the esec
		// X509CertificateImpl; then key usage, extended key usage and thumbprints from a
		// BouncyCastle parse of the same encoding; then ICP-Brasil personal data.
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Validate certificate = not null
		if (xc == null) {
			// This check sits outside the try, so only this case escapes with its own message;
			// every later failure, including SignerExceptions raised inside, is wrapped again with
			// code 24.
			throw new SignerException(0, 0, 0,
					"Error retrieving certificate information: Certificate is null");
		}

		CertificateInformation certInfo = null;

		try {
			X509CertificateImpl cert = null;

			// An esec certificate is used as-is; any other implementation is rebuilt from its DER
			// encoding, with encoding and parse errors logged and turned into SignerException,
			// which the outer catch then wraps again.
			if (xc instanceof X509CertificateImpl) {
				cert = (X509CertificateImpl) xc;
			} else {
				try {
					cert = new X509CertificateImpl(xc.getEncoded());
				} catch (CertificateEncodingException e) {
					logger.error(e.getMessage());
					throw new SignerException(0, 0, 0,
							e.getLocalizedMessage(), e);
				} catch (X509Exception e) {
					logger.error(e.getMessage());
					throw new SignerException(0, 0, 0,
							e.getLocalizedMessage(), e);
				}
			}

			// Build Certificate Information object = subject not null
			if (cert.getSubject() != null) {
				certInfo = new CertificateInformation();

				// SUBJECT

				String subjectCommonName = cert.getSubject().getFirst(
						X509Principal.COMMON_NAME);
				// The display name falls back in order: first CN, else the last OU, else the last
				// O; it stays null when none of these exists.
				if (subjectCommonName == null) {
					final String[] organizationalUnitNames = cert.getSubject().getAll(
									X509Principal.ORGANIZATIONAL_UNIT_NAME);
					if (organizationalUnitNames.length > 0) {
						subjectCommonName = organizationalUnitNames[organizationalUnitNames.length - 1];
					}
				}

				if (subjectCommonName == null) {
					final String[] organizationNames = cert.getSubject().getAll(
							X509Principal.ORGANIZATION_NAME);
					if (organizationNames.length > 0) {
						subjectCommonName = organizationNames[organizationNames.length - 1];
					}
				}

				certInfo.setSubjectCommonName(subjectCommonName);
				certInfo.setSubject(xc.getSubjectDN().toString());

				String userPrincipalName = "";
				String email = "";

				// Only the first certificate policy OID, or "", drives the policy description and
				// certificate type lookups.
				String idPolicy = getPolicies(xc);
				certInfo.setPolicyOID(idPolicy);
				certInfo.setPolicyOIDDescription(PolicyUtil
						.getPolicyOIDDescription(idPolicy));
				certInfo.setCertificateType(PolicyUtil
						.getCertificateTypeByPolicyOID(idPolicy));

				X509SubjectAltNameExtension sanExt = (X509SubjectAltNameExtension) cert
						.getExtensions().getExtension(
								X509SubjectAltNameExtension.OID);
				final boolean sanExtExists = sanExt != null;

				// The first rfc822Name becomes the email. Each otherName whose OID matches the one
				// tested is cast to UPN_OtherName, and since the loop has no break, the last such
				// entry wins.
				if (sanExtExists) {
					X509GeneralNameList sanList = sanExt.getNames();
					// type 1 = rfc822Name
					X509GeneralName[] sans = sanList
							.get(new X509GeneralNameListQuery.TYPE(1));

					if (sans.length > 0) {
						X509RFC822Name rfc822 = (X509RFC822Name) sans[0];
						email = rfc822.getText();
					}

					// type 0 = otherName
					X509GeneralName[] oNames = sanList
							.get(new X509GeneralNameListQuery.TYPE(0));

					for (int i = 0; i < oNames.length; i++) {
						X509OtherName otherName = (X509OtherName) oNames[i];
						if (otherName.getOid().equalsIgnoreCase(
								"1.3.6.1.4.1.311.20.2.3")) {
							UPN_OtherName upnName = (UPN_OtherName) oNames[i];
							userPrincipalName = upnName.getUPN();
						}
					}
				}

				// The subject's email attribute is read only when the SAN gave no email; the
				// result is "" rather than null when neither source has one.
				if (email.equalsIgnoreCase("")) {
					if (cert.getSubject().getFirst(
							X509Principal.EMAIL_ADDRESS) != null) {
						email = cert.getSubject().getFirst(
								X509Principal.EMAIL_ADDRESS);
					} else {
						email = "";
					}
				}

				certInfo.setEmail(email);
				certInfo.setUpn(userPrincipalName);

				certInfo.setCorporateName(cert.getSubject().getFirst(
						X509Principal.ORGANIZATION_NAME));
				// The serial is the hex of BigInteger.toByteArray, which is two's complement, so a
				// serial whose top bit is set gains a leading 00 byte.
				certInfo.setSerialNumber(BaseConvertion.toHex(cert
						.getSerialNumber().toByteArray()));

				// ISSUER

				certInfo.setIssuer(xc.getIssuerDN().toString());

				String issuerCommonName = cert.getIssuer().getFirst(
						X509Principal.COMMON_NAME);
				if (issuerCommonName == null) {
					final String[] issuerOrganizationalUnitNames = cert.getIssuer().getAll(
									X509Principal.ORGANIZATIONAL_UNIT_NAME);
					if (issuerOrganizationalUnitNames.length > 0) {
						issuerCommonName = issuerOrganizationalUnitNames[issuerOrganizationalUnitNames.length - 1];
					}
				}

				if (issuerCommonName == null) {
					final String[] issuerOrganizationNames = cert.getIssuer().getAll(
							X509Principal.ORGANIZATION_NAME);
					if (issuerOrganizationNames.length > 0) {
						issuerCommonName = issuerOrganizationNames[issuerOrganizationNames.length - 1];
					}
				}

				certInfo.setIssuerCommonName(issuerCommonName);

				certInfo.setIssueDate(cert.getNotBefore());
				certInfo.setExpiryDate(cert.getNotAfter());
				// getBasicConstraints returns -1 for a certificate that is not a CA, which is what
				// marks it as an end entity here.
				certInfo.setEndEntity(xc.getBasicConstraints() == -1 ? true
						: false);

				Calendar now = Calendar.getInstance();
				Calendar expiration = Calendar.getInstance();

				now.setTime(new Date());
				expiration.setTime(cert.getNotAfter());

				// expired is set only when the current time is after notAfter; a certificate that
				// is not yet valid is not flagged here.
				if (now.compareTo(expiration) > 0) {
					certInfo.setExpired(true);
				}

				certInfo.setX509CertificateImpl(cert);
			}

			// Reached only when the subject was null; this exception is itself wrapped by the
			// catch below.
			if (certInfo == null) {
				throw new SignerException(0, 0, 0,
						"Error retrieving certificate information: Certificate information is null");
			}

			final ExtendedInformation extInfo = new ExtendedInformation();

			certInfo.setExtendedInformation(extInfo);

			// The encoding is parsed again through the BouncyCastle CertificateFactory, so key
			// usage, extended key usage and thumbprints come from the standard X509Certificate
			// API.
			final X509Certificate pcert = getX509Certificate(xc.getEncoded());

			boolean[] keyUsage = pcert.getKeyUsage();

			// Indices follow the RFC 5280 KeyUsage bit order, from 0 digitalSignature to 8
			// decipherOnly; when the extension is absent, no key-usage setter is called.
			if (keyUsage != null) {
				extInfo.setKeyUsageDigitalSignature(keyUsage[0]);
				extInfo.setKeyUsageNonRepudiation(keyUsage[1]);
				extInfo.setKeyUsageKeyEncipherment(keyUsage[2]);
				extInfo.setKeyUsageDataEncipherment(keyUsage[3]);
				extInfo.setKeyUsageKeyAgreement(keyUsage[4]);
				extInfo.setKeyUsageKeyCertSign(keyUsage[5]);
				extInfo.setKeyUsageCRLSign(keyUsage[6]);
				extInfo.setKeyUsageEncipherOnly(keyUsage[7]);
				extInfo.setKeyUsageDecipherOnly(keyUsage[8]);
			}

			extInfo.setExtendedKeyUsageOids(pcert.getExtendedKeyUsage());

			extInfo.setX509Certificate(xc);
			// A null algorithm makes getThumbPrint derive the digest from the signature algorithm;
			// the second fingerprint is always SHA-1.
			extInfo.setFingerPrint(getThumbPrint(pcert, null));
			extInfo.setFingerPrintSHA1Windows(getThumbPrint(pcert, "SHA1"));

			final ICPBrasilInformation icpBrInfo = ICPBrasilInformation
					.getICPBrasilInformation(cert);

			// icpInfo starts false and becomes true only when the esec SDK returns ICP-Brasil
			// data; the subtype then picks natural-person or legal-person fields.
			certInfo.setIcpInfo(false);

			if (icpBrInfo != null) {

				certInfo.setIcpInfo(true);

				if (icpBrInfo instanceof PersonInformation) {
					final PersonInformation personInfo = (PersonInformation) icpBrInfo;
					certInfo.setPjInfo(false);
					certInfo.setCei(personInfo.getCEI());
					certInfo.setPis(personInfo.getNIS());

					final String issuingAgency = personInfo.getOrgaoEmissor();

					// The last two characters are stored as the state and the rest as the agency,
					// so "SSPSP" gives agency "SSP" and state "SP"; a null or empty value leaves
					// both unset.
					if (issuingAgency != null && !issuingAgency.isEmpty()) {
						certInfo.setIssuingAgency(issuingAgency.substring(0,
								issuingAgency.length() - 2));
						certInfo.setState(issuingAgency.substring(issuingAgency
								.length() - 2));
					}

					certInfo.setCpf(personInfo.getCPF());
					certInfo.setBirthDate(personInfo.getDataNascimento());
					certInfo.setRg(personInfo.getRG());
					certInfo.setVoterRegistration(personInfo
							.getInscricaoTituloEleitor());
					// Zone and section numbers become text through concatenation with "".
					certInfo.setVoterZone(personInfo.getZonaEleitoral() + "");
					certInfo.setVoterSession(personInfo.getSecaoEleitoral()
							+ "");

					certInfo.setVoterCity(personInfo.getMunicipioUFEleitoral());

					final String municipioUFEleitoral = personInfo
							.getMunicipioUFEleitoral();

					// voterCity first holds the raw value; when that is non-empty, it is
					// overwritten with all but the last two characters, which go to voterState.
					if (municipioUFEleitoral != null
							&& !municipioUFEleitoral.isEmpty()) {
						certInfo.setVoterCity(municipioUFEleitoral.substring(0,
								municipioUFEleitoral.length() - 2));
						certInfo.setVoterState(municipioUFEleitoral
								.substring(municipioUFEleitoral.length() - 2));
					}
				} else if (icpBrInfo instanceof LegalPersonInformation) {
					final LegalPersonInformation organizationInfo = (LegalPersonInformation) icpBrInfo;
					certInfo.setPjInfo(true);
					certInfo.setPis(organizationInfo.getNISResponsavel());
					certInfo.setCpf(organizationInfo.getCPFResponsavel());
					certInfo.setBirthDate(organizationInfo
							.getDataNascimentoResponsavel());
					certInfo.setRg(organizationInfo.getRGResponsavel());

					final String issuingAgency = organizationInfo
							.getOrgaoEmissorRGResponsavel();

					// Same two-character split as for a natural person, applied to the responsible
					// person's RG issuer.
					if (issuingAgency != null && !issuingAgency.isEmpty()) {
						certInfo.setIssuingAgency(issuingAgency.substring(0,
								issuingAgency.length() - 2));
						certInfo.setState(issuingAgency.substring(issuingAgency
								.length() - 2));
					}

					certInfo.setCnpj(organizationInfo.getCNPJ());
					certInfo.setCei(organizationInfo.getCEI());
					certInfo.setResponsible(organizationInfo
							.getNomeResponsavel());
				}
			}
		} catch (Exception e) {
			// Catches every exception from the try, so callers see a single code 24 error with the
			// original kept as its cause.
			throw new SignerException(24, 1, 1,
					"Error retrieving certificate information.", e);
		}

		return certInfo;
	}

	/**
	 * Analisa um certificado
	 * 
	 * @param is
	 * @throws SignerException
	 */
	public static CertificateInformation parseCertificate(final InputStream is)
			throws SignerException {
		// A load failure surfaces as the loader's SignerException before any parsing starts.
		return parseCertificate(getX509Certificate(is));
	}

	/**
	 * Analisa um certificado
	 * 
	 * @param bytes
	 * @throws SignerException
	 */
	public static CertificateInformation parseCertificate(
			final byte[] bytes) throws SignerException {
		return parseCertificate(getX509Certificate(bytes));
	}

	/**
	 * Analisa um certificado
	 * 
	 * @param str
	 * @throws SignerException
	 */
	public static CertificateInformation parseCertificate(final String str)
			throws SignerException {
		// str may be a file path or base64 DER text; getX509Certificate(String) decides which.
		return parseCertificate(getX509Certificate(str));
	}

	/**
	 * Retorna a impressão digital do certificado. Ex.:
	 * BBE7D3CD3BE66D64134A11E904BD4C3E7D13695F
	 * 
	 * @param cert
	 * @return String FingerPrint
	 */
	public static String getThumbPrint(final X509Certificate cert,
			final String messageDigestAlgorithm)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		String digestAlgorithm = messageDigestAlgorithm;

		// With no algorithm given, AlgorithmMap maps the signature algorithm OID to a name and
		// that name to its message digest algorithm.
		if (digestAlgorithm == null) {
			final String sigAlgName = AlgorithmMap.getInstance().getAlgorithm(
					cert.getSigAlgOID());
			digestAlgorithm = AlgorithmMap.getInstance()
					.getMessageDigestAlgorithm(sigAlgName);
		}

		final MessageDigest md = MessageDigest.getInstance(digestAlgorithm);

		// Hashes the whole DER encoding, so the result is the hex of the digest over the full
		// certificate.
		md.update(cert.getEncoded());

		return br.com.esec.misc.BaseConvertion.toHex(md.digest());

	}

	public static String getPolicies(final X509Certificate cert)
			throws Exception {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String idPolicy = "";
		// Builds a BouncyCastle holder to read the certificatePolicies extension; returns the
		// first policy OID, or "" when there are no extensions, no policy extension or an empty
		// list.
		final X509CertificateHolder certH = new X509CertificateHolder(
				cert.getEncoded());
		final Extensions exts = certH.getExtensions();

		if (exts != null) {
			final CertificatePolicies certPolicies = CertificatePolicies
					.fromExtensions(exts);

			if (certPolicies != null) {
				final PolicyInformation[] pInfo = certPolicies
						.getPolicyInformation();

				if (pInfo.length > 0) {
					idPolicy = pInfo[0].getPolicyIdentifier().getId();
				}
			}
		}
		return idPolicy;
	}

	/**
	 * getCertificateType
	 * 
	 * @param idPolicy
	 * @return String
	 */
	public static String getCertificateType(final String idPolicy) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		logger.debug("idPolicy: {}", idPolicy);

		String partClass = "";

		if (idPolicy == null) {
			return "";
		}

		// Branch order matters: the 2.16.76.1.2.10x prefixes are tested before 2.16.76.1.2.1,
		// which they also start with.
		if (idPolicy.startsWith("2.16.76.1.2.104")) {
			partClass = "S4";
		} else if (idPolicy.startsWith("2.16.76.1.2.103")) {
			partClass = "S3";
		} else if (idPolicy.startsWith("2.16.76.1.2.102")) {
			partClass = "S2";
		} else if (idPolicy.startsWith("2.16.76.1.2.101")) {
			partClass = "S1";
		} else if (idPolicy.startsWith("2.16.76.1.2.4")) {
			partClass = "A4";
		} else if (idPolicy.startsWith("2.16.76.1.2.3")) {
			// Within this prefix, a fixed set of final arcs gives "SRFA3"; e.g. "2.16.76.1.2.3.10"
			// ends with ".10" and maps to SRFA3, while "2.16.76.1.2.3.5" maps to A3.
			partClass = idPolicy.endsWith(".3") || idPolicy.endsWith(".6")
					|| idPolicy.endsWith(".10") || idPolicy.endsWith(".16")
					|| idPolicy.endsWith(".20") || idPolicy.endsWith(".25")
					|| idPolicy.endsWith(".26") || idPolicy.endsWith(".27") ? "SRFA3"
					: "A3";
		} else if (idPolicy.startsWith("2.16.76.1.2.2")) {
			partClass = "A2";
		} else if (idPolicy.startsWith("2.16.76.1.2.1")) {
			// Same rule with another set of arcs; e.g. "2.16.76.1.2.1.12" maps to SRFA1, while
			// "2.16.76.1.2.1.5" maps to A1.
			partClass = idPolicy.endsWith(".1")
					|| idPolicy.endsWith(".10") || idPolicy.endsWith(".12")
					|| idPolicy.endsWith(".13") || idPolicy.endsWith(".20")
					|| idPolicy.endsWith(".23") || idPolicy.endsWith(".29")
					|| idPolicy.endsWith(".30") ? "SRFA1" : "A1";
		} else if (idPolicy.startsWith("2.16.840.1.113733.1.7.1.1")) {
			partClass = "Verisign-Classe2";
		}

		// An OID matching no prefix yields "".
		return partClass;
	}

	/**
	 * getEmail
	 * 
	 * @param subject
	 * @return String
	 */
	public static String getEmail(final String subject) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		logger.debug("dn: {}", subject);
		String email;

		// Returns the text after the first "E=" up to the next comma, or to the end of the string;
		// the search is a plain substring match over the whole DN.
		if (subject.indexOf("E=") != -1) {
			email = subject.substring(subject.indexOf("E=") + 2);
			if (email.contains(",")) {
				return email.substring(0, email.indexOf(","));
			} else {
				return email;
			}
		}

		if (subject.indexOf("OID.1.2.840.113549.1.9.1=") >= 0) {

			// Fallback for DNs that print the attribute in dotted-OID form; 25 is the length of
			// "OID.1.2.840.113549.1.9.1=", so the value starts right after the equals sign.
			email = subject.substring(subject
					.indexOf("OID.1.2.840.113549.1.9.1=") + 25);
			if (email.contains(",")) {
				return email.substring(0, email.indexOf(","));
			} else {
				return email;
			}

		}

		return "";
	}

	/**
	 * formatCPF
	 * 
	 * @param cpf
	 * @return String
	 */
	public static String formatCPF(final String cpf) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String strCPF = "";
		logger.debug("cpf: {}", cpf);

		// Only input whose trimmed length is 11 is formatted, e.g. "12345678901" becomes
		// "123.456.789-01"; null or any other length gives "".
		if (cpf == null || cpf.trim().length() != 11) {
			return "";
		}

		strCPF = cpf.substring(0, 3);
		strCPF += "." + cpf.substring(3, 6);
		strCPF += "." + cpf.substring(6, 9);
		strCPF += "-" + cpf.substring(9, 11);

		return strCPF;
	}

	/**
	 * getKeyUsage
	 * 
	 * @param bkey
	 * @return String
	 */
	public static final String getKeyUsage(final boolean[] bkey) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		logger.debug("bkey: {}", bkey);
		String keyUsage = "";
		// Names follow the RFC 5280 bit order; e.g. {true,false,true} yields
		// "'digitalSignature','keyEncipherment'". Indices above 8 are ignored, and an all-false or
		// empty array gives "".
		for (int i = 0; i < bkey.length; i++) {
			if (i == 0 && bkey[i]) {
				keyUsage += "'digitalSignature',";
			} else if (i == 1 && bkey[i]) {
				keyUsage += "'nonRepudiation',";
			} else if (i == 2 && bkey[i]) {
				keyUsage += "'keyEncipherment',";
			} else if (i == 3 && bkey[i]) {
				keyUsage += "'dataEncipherment',";
			} else if (i == 4 && bkey[i]) {
				keyUsage += "'keyAgreement',";
			} else if (i == 5 && bkey[i]) {
				keyUsage += "'keyCertSign',";
			} else if (i == 6 && bkey[i]) {
				keyUsage += "'cRLSign',";
			} else if (i == 7 && bkey[i]) {
				keyUsage += "'encipherOnly',";
			} else if (i == 8 && bkey[i]) {
				keyUsage += "'decipherOnly',";
			}
		}

		// Drops the trailing comma left by the last appended name.
		if (keyUsage.endsWith(",")) {
			keyUsage = keyUsage.substring(0, keyUsage.lastIndexOf(","));
		}

		return keyUsage;
	}

	/**
	 * Retorna instância X.509 Certificate a partir do InputStream (certificado
	 * DER)
	 * 
	 * @param is
	 * @return {@link X509Certificate}
	 * @throws SignerException
	 */
	public static X509Certificate getX509Certificate(final InputStream is)
			throws SignerException {
		try {
			// Ensure the BouncyCastle provider is registered
			RepositoryServiceFactory.addBouncyCastleProvider();

			// The BouncyCastle provider is requested by name, which is why it is registered first;
			// generateCertificate reads a single certificate from the stream.
			final CertificateFactory factory = CertificateFactory.getInstance(
					"X509", "BC");

			return (X509Certificate) factory.generateCertificate(is);
		} catch (final Exception e) {
			// Any failure, including a missing provider or unparsable data, becomes code 6.
			throw new SignerException(6, 1, 1,
					"Error retrieving certificate", e);
		} finally {
			// Close inputStream
			try {
				// The finally block closes the stream on success and on failure alike, so the
				// caller must not reuse it.
				is.close();
			} catch (final Exception e) {
				logger.error("Error closing certificate inputStream (getX509Certificate(InputStream)): "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Retorna instância X.509 Certificate a partir do byte array (certificado
	 * DER)
	 * 
	 * @param b
	 * @return {@link X509Certificate}
	 * @throws SignerException
	 */
	public static X509Certificate getX509Certificate(final byte[] b)
			throws SignerException {
		try {

			// The inner SignerException with code 6 is caught here and wrapped again as code 5,
			// keeping the original as its cause.
			return getX509Certificate(new ByteArrayInputStream(b));

		} catch (final Exception e) {
			throw new SignerException(5, 1, 1,
					"Error retrieving certificate", e);
		}
	}

	/**
	 * Retorna instância X.509 Certificate a partir do End do arquivo ou da
	 * String do certificado (DER) encodado base64
	 * 
	 * @param base64Cert
	 * @return {@link X509Certificate}
	 * @throws SignerException
	 */
	public static X509Certificate getX509Certificate(final String base64Cert)
			throws SignerException {

		try {
			// The string is tried as a file path first; only FileNotFoundException falls back to
			// decoding it as base64 DER, so parse errors from an existing file are not retried.
			return getX509Certificate(new BufferedInputStream(
					new FileInputStream(base64Cert)));
		} catch (final FileNotFoundException e) {
			// Try to decode the base64 string
			return getX509Certificate(Base64.decodeBase64(base64Cert));
		}
	}

	/**
	 * Retorna instâncias X.509 Certificates a partir do InputStream
	 * (certificados PEM)
	 * 
	 * @param is
	 * @return
	 * @throws SignerException
	 */
	public static ArrayList<X509Certificate> getX509Certificates(
			final InputStream is) throws SignerException {
		try {
			// Ensure the BouncyCastle provider is registered
			RepositoryServiceFactory.addBouncyCastleProvider();

			// generateCertificates reads every certificate in the stream, e.g. a PEM chain, into
			// one collection.
			final Collection<? extends java.security.cert.Certificate> certs = CertificateFactory
					.getInstance("X509", "BC").generateCertificates(is);

			// Close inputStream
			is.close();

			// Each entry is cast to X509Certificate, which holds for the X.509 factory used.
			final ArrayList<X509Certificate> listCert = new ArrayList<X509Certificate>();

			for (final java.security.cert.Certificate cer : certs) {
				listCert.add((X509Certificate) cer);
			}

			return listCert;
		} catch (final Exception e) {
			// Code 7 covers provider, parse and close failures alike.
			throw new SignerException(7, 1, 1,
					"Error retrieving certificates", e);
		}
	}

	/**
	 * Retorna instâncias X.509 Certificates a partir do byte array (chain PEM)
	 * 
	 * @param b
	 * @return {@link X509Certificate}
	 * @throws SignerException
	 */
	public static ArrayList<X509Certificate> getX509Certificates(
			final byte[] b) throws SignerException {
		return getX509Certificates(new ByteArrayInputStream(b));
	}

	/**
	 * Retorna instâncias X.509 Certificates a partir do End do arquivo (chain
	 * PEM)
	 * 
	 * @param pemPath
	 * @return {@link X509Certificate}
	 * @throws SignerException
	 */
	public static ArrayList<X509Certificate> getX509Certificates(
			final String pemPath) throws SignerException {
		try {
			// A missing file is reported with the same code 7 as a parse failure.
			return getX509Certificates(new FileInputStream(pemPath));
		} catch (final FileNotFoundException e) {
			throw new SignerException(7, 1, 1,
					"Error retrieving certificates", e);
		}
	}
}
