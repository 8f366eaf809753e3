// Stand-in for the e-Sec SDK class br.com.esec.sdk.crl.FileCRLRepository: a folder of CRL files, one DER
// CRL per regular file, named by the SHA-1 of the CRL's source URL.
package br.com.esec.sdk.crl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.pkix.x509.X509CRLImpl;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;

/** CRLs stored as &lt;key&gt;.crl files in a folder (no other files are kept there). */
public class FileCRLRepository {

	private static final Logger logger = LoggerFactory.getLogger(FileCRLRepository.class);

	private final File dir;

	/** Opens (creating if needed) the repository folder. */
	public FileCRLRepository(String dir) throws CRLRepositoryException {
		this.dir = new File(dir);
		this.dir.mkdirs();
		if (!this.dir.isDirectory()) {
			throw new CRLRepositoryException("CRL repository is not a usable directory: " + dir);
		}
	}

	/** The repository key of a CRL source URL (hex SHA-1). */
	public static String key(String url) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored CRL of a key, or null when absent or unreadable. */
	public X509CRLImpl get(String key) {
		File f = new File(dir, key + ".crl");
		return f.isFile() ? read(f) : null;
	}

	/** Stores a CRL under a key, replacing the previous one. */
	public void put(String key, X509CRLImpl crl) throws CRLRepositoryException {
		try {
			File tmpDir = new File(dir, ".tmp");
			tmpDir.mkdirs();
			File tmp = File.createTempFile(key, ".crl", tmpDir);
			Files.write(tmp.toPath(), crl.getEncoded());
			Files.move(tmp.toPath(), new File(dir, key + ".crl").toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			throw new CRLRepositoryException("Cannot store CRL in " + dir + ": " + e.getMessage(), e);
		}
	}

	/** Every readable CRL of the folder. */
	public List<X509CRLImpl> list() {
		List<X509CRLImpl> result = new ArrayList<>();
		File[] files = dir.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				X509CRLImpl crl = read(f);
				if (crl != null) {
					result.add(crl);
				}
			}
		}
		return result;
	}

	/** The most recent stored CRL issued and signed by issuer, or null. */
	public X509CRLImpl findByIssuer(X509CertificateImpl issuer) {
		X509CRLImpl best = null;
		for (X509CRLImpl crl : list()) {
			if (isIssuedBy(crl, issuer) && (best == null || crl.getThisUpdate().after(best.getThisUpdate()))) {
				best = crl;
			}
		}
		return best;
	}

	/** Whether the CRL names issuer and verifies with its key. */
	static boolean isIssuedBy(X509CRLImpl crl, X509CertificateImpl issuer) {
		if (!crl.getIssuerDN().equals(issuer.getSubject())) {
			return false;
		}
		try {
			crl.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static X509CRLImpl read(File f) {
		try {
			return new X509CRLImpl(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			logger.warn("Ignoring {}: not a CRL ({})", f, e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {
		return dir.getPath();
	}
}
