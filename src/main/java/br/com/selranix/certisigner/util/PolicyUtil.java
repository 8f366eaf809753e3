package br.com.selranix.certisigner.util;

import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.policies.SignaturePolicyFactory;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.signature.Signature;
import br.com.esec.ades.cades.signingpolicy.ETSISignaturePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for utilities methods that 
 * perform operations over policy files.
 */
public final class PolicyUtil {

	private static Logger logger = LoggerFactory.getLogger(PolicyUtil.class);

	// =========================================================================
	public PolicyUtil() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger,
						new PolicyUtilProbe().getClass()
								.getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}
	}

	// =========================================================================

	public final static SignaturePolicyFile getSignaturePolicyFile(
			final PolicyQualifier policyQualifier,
			final Class<? extends Signature> signatureClass,
			X509Certificate signerCertificate) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		PolicyQualifierVersion policyVersion = getPolicyVersion(
				policyQualifier, signerCertificate);

		SignaturePolicyFactory factory = SignaturePolicyFactory.getInstance();

		byte[] policyAsBytes = getPolicyFile(policyVersion);

		// From the bytes, so the policy can be parsed and still digested for SigPolicyHash.
		return factory.getFile(policyVersion, policyAsBytes);
	}

	public final static <T> InputStream getPolicyFileStream(
			PolicyQualifierVersion version) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		try {
			return PolicyUtil.loadResourceAsStream(version);

		} catch (IOException e) {
			throw new SignerException(0, 0, 0, "I/O Exception trying to get policy file",
					e);
		}
	}

	public final static <T> InputStream getPolicyFileStream(
			PolicyQualifier policyQualifier, X509Certificate signerCertificate)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		return getPolicyFileStream(getPolicyVersion(policyQualifier,
				signerCertificate));
	}

	public final static <T> byte[] getPolicyFile(PolicyQualifierVersion version)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		try {

			if (version == null)
				throw new SignerException(0, 0, 0,
						"It's was not possible to load policy file. "
								+ "Verify your Internet connection and try again.");

			return PolicyUtil.loadResource(version);

		} catch (IOException e) {
			throw new SignerException(0, 0, 0, "I/O Exception trying to get policy file",
					e);
		}
	}

	public final static <T> byte[] getPolicyFile(
			PolicyQualifier policyQualifier, X509Certificate signerCertificate)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		return getPolicyFile(getPolicyVersion(policyQualifier,
				signerCertificate));
	}

	// =============================================================================================

	/**
	 * Reads the bytes of the policy file of the newest valid,
	 * not revoked version of the given qualifier.
	 * 
	 * @return the bytes of the signature policy file
	 * @throws SignerException
	 */
	public final static <T> byte[] getPolicyFile(
			PolicyQualifier policyQualifier) throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		return getPolicyFile(getPolicyVersion(policyQualifier, null));
	}

	// =============================================================================================

	public final static PolicyQualifierVersion getPolicyVersion(
			PolicyQualifier policyQualifier, X509Certificate certificate)
			throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		PolicyQualifierVersion version = null;
		int policyVersion = -1;

		List<PolicyQualifierVersion> versions = policyQualifier.getVersions();
		// "now" is taken per iteration, so a long list may compare versions against slightly
		// different instants.
		for (int i = 0, n = versions.size(); i < n; i++) {
			PolicyQualifierVersion v = versions.get(i);

			Date now = new Date();
			boolean isCertValid = true;
			boolean isPolicyAvailable = true;
			if (certificate != null) {
				isCertValid = certificate.getNotAfter().after(now);
				// POLÍTICA DE ASSINATURA SELECIONA UMA DATA DE EMISSÃO QUE ESTÁ
				// ANTES DA EXPIRAÇÃO DO CERTIFICADO
				isPolicyAvailable = certificate.getNotAfter().before(
						v.getValidUntil().getTime());
			}

			boolean isPolicyValid = v.getValidUntil().getTime().after(now);
			boolean isPolicyNotRevoked = v.getRevoked() == null;

			if (isPolicyAvailable && isPolicyValid && isCertValid
					&& isPolicyNotRevoked && v.getValue() > policyVersion) {
				version = v;
				policyVersion = v.getValue();
			}
		}

		if (version != null) {
			return version;
		}

		// Reached when no version passes, including an empty version list.
		throw new SignerException(0, 0, 0,
				"Unavailable signing policy for this certificate");
	}

	public final static <T> byte[] loadResource(
			PolicyQualifierVersion policyQualifierVersion) throws IOException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return getBytesFromStream(loadResourceAsStream(policyQualifierVersion));
	}

	public final static <T> InputStream loadResourceAsStream(
			PolicyQualifierVersion policyQualifierVersion) throws IOException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String policyFilePath = policyQualifierVersion.getPolicyFilePath();

		// The path is used as a file system path only; a missing file is an IOException, which
		// callers wrap in SignerException.
		File policyFile = new File(policyFilePath);
		if (!policyFile.exists()) {
			throw new IOException("Resource is not available");
		}
		return new FileInputStream(policyFile);
	}

	/**
	 * Reads the stream as a byte array.
	 * 
	 * Throws any Exception that occurs
	 * 
	 * @param in
	 *            the input stream to be read
	 * @return the bytes of the stream
	 * @throws IOException
	 *             In case occurs any error or the stream is not completely read
	 */
	public static byte[] getBytesFromStream(InputStream in) throws IOException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Get the size of the file
		long length = in.available();

		if (length > Integer.MAX_VALUE) {
			throw new java.lang.AssertionError();
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// Stops at end of stream (read returns -1); a short read leaves offset below length and
		// throws below.
		while (offset < bytes.length
				&& (numRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read stream");
		}

		// Close the input stream and return bytes
		in.close();

		return bytes;
	}

	/**
	 * Gets the list of OID available by now
	 * 
	 * @return
	 */
	public static Properties loadPolicyOIDFile() {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		Properties props = null;
		try {
			props = new Properties();
			// Tries the system class loader first; a missing resource throws NullPointerException
			// here, which falls through to the fallback.
			props.load(ClassLoader.getSystemResource("certisigner.properties")
					.openStream());
		} catch (Exception e) {
			props = null;
		}

		// An empty file is treated like a missing one and retried via Utilities.getProperties.
		if (props == null || props.size() == 0) {

			try {
				props = Utilities.getProperties(PolicyUtil.class, "certisigner.properties");
			} catch (Exception e) {
				logger.error("Error while trying to access file 'certisigner.properties': {} - Policy OID was not loaded.",e.getMessage());
				logger.error(e.getMessage(), e);
			}
		}
		// May be null if both lookups fail.
		return props;
	}

	/**
	 * Lookup the description for a specific policy OID.
	 * Note: keep in mind that (ICP-BRASIL IMPLEMENTATION) we need to 
	 * use the very first 6 positions from the OID.
	 * 
	 * @param oid
	 *            the OID to match
	 * @return the OID description, or null if not found
	 */
	public static String getCertificateTypeByPolicyOID(String oid) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		String descr = null;

		if (oid != null && oid.indexOf(".") != -1) {
			String[] oidArcs = oid.split("\\.");
			Properties props = loadPolicyOIDFile();

			// OIDs with more than six arcs are looked up by their first six, e.g. "1.2.3.4.5.6.7"
			// becomes "1.2.3.4.5.6".
			if (oidArcs.length > 6) {
				String oidalterada = "";
				// aqui pegamos somente um pedaço da string de policy que possa corresponder a uma politica conhecida
				int i;
				for (i = 0; i < 6; i++) {
					oidalterada += oidArcs[i];
					if (props != null) {
						// This value is read and discarded, so it does not affect the result.
						String desctemp = props.getProperty(oid);
					}

					if (i != 5) {
						oidalterada += ".";
					}
				}
				// aqui pegamos a descricao da política
				descr = lookupOidDescription(oidalterada);
			} else if (oidArcs.length == 6) {
				// Exactly six arcs are looked up as given; props may be null here, which throws
				// NullPointerException.
				descr = props.getProperty(oid);
			}
		}
		return descr;
	}

	/**
	 * Lookup the description for a specific policy OID.
	 * Note: keep in mind that (ICP-BRASIL IMPLEMENTATION) we need to 
	 * use the very first 6 positions from the OID.
	 * 
	 * @param oid
	 *            the OID to match
	 * @return the OID description, or null if not found
	 */
	public static String getPolicyOIDDescription(String oid) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		return lookupOidDescription(oid);
	}

	private static String lookupOidDescription(String oid) {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}

		// Returns "" when the OID is null, has no dot, has fewer than six arcs or the properties
		// are missing; an unknown key gives null.
		String descr = "";
		if (oid != null && oid.indexOf(".") != -1) {
			String[] oidArcs = oid.split("\\.");
			if (oidArcs.length >= 6) {
				Properties props = loadPolicyOIDFile();
				if (props != null) {
					descr = props.getProperty(oid);
				}
			}
		}
		return descr;
	}

	
	public static String getOidFromPolicy(ETSISignaturePolicy policy) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() { }.getClass().getEnclosingMethod()); }
		
		int[] oids = policy.getSignPolicyIdentifier().getID();
		
		String oid = "";
		if(oids != null) {
			// An empty id array throws ArrayIndexOutOfBoundsException; null yields "".
			oid = "" + oids[0];
			for (int i = 1; i < oids.length; i++)
				oid += "." + oids[i];
		}
		return oid;
	}

	/**
	 * @Return Returna os 7 primeiros elementos da
	 *                 politica de assinatura
	 */
	public static String getOidFirstPart(String policyOID) {
		String firstPart = null;
		if (policyOID != null && !"".equals(policyOID)) {
			if (policyOID.indexOf(".") != -1) {
				String[] pieces = policyOID.split("\\.");
				if (pieces.length >= 7) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < 7; i++) {
						String piece = pieces[i];
						if (i != 0) {
							sb.append(".");
						}
						sb.append(piece);
					}
					firstPart = sb.toString();
				}
			}
		}
		return firstPart;
	}

	
	/**
	 * @Return Returna os elementos da
	 *                 politica de assinatura depois do 7 elemento,
	 *                 precedidos de "."
	 */
	public static String getOidComplement(String policyOID) {
		String complemento = null;
		if (policyOID != null && !"".equals(policyOID)) {
			if (policyOID.indexOf(".") != -1) {
				String[] pieces = policyOID.split("\\.");
				if (pieces.length > 7) {
					StringBuilder sb = new StringBuilder();
					for (int i = 7; i < pieces.length; i++) {
						String piece = pieces[i];
						if (i != 7) {
							sb.append(".");
						}
						sb.append(piece);
					}
					complemento = sb.toString();
				}
			}
		}
		return complemento != null ? "." + complemento : complemento;
	}

}
