package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jboss.vfs.VFS;
import org.jboss.vfs.VFSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CertisignerVersion
 */
public final class CertisignerVersion {

	private static Logger logger = LoggerFactory.getLogger(CertisignerVersion.class);

	/** The version. */
	private static String version;
	private static String productId;

	/**
	 * Instantiates a new certisigner version.
	 */
	public CertisignerVersion() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
				// If any error occurs don't stop the code
			}
		}

	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public static String getVersion() {
		if (version == null) {
			versionInfo();
		}
		return version;
	}

	/**
	 * Gets the product id.
	 * 
	 * @return the productId
	 */
	public static String getProductId() {
		if (productId == null) {
			versionInfo();
		}
		return productId;
	}

	/**
	 * The main method.
	 * 
	 * @param args
	 *           the arguments
	 * @throws IOException
	 *            Signals that an I/O exception has occurred.
	 * @throws URISyntaxException
	 *            the URI syntax exception
	 */
	public static void main(final String[] args) throws IOException, URISyntaxException {
		System.out.println(CertisignerVersion.versionInfo());
	}

	/**
	 * Version info.
	 * 
	 * @return the version
	 */
	public static String versionInfo() {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		FileInputStream inputStream = null;
		try {

			// get the location the class was loaded from so we can load the MANIFEST
			String classContainer = CertisignerVersion.class.getProtectionDomain().getCodeSource().getLocation().toString();

			String filePrefix = "file:";
			System.out.println("classContainer: " + classContainer);
			logger.debug("classContainer: {}", classContainer);

			Manifest manifest = null;
			// Each branch below handles one way the class can be packaged; only the first matching
			// test runs, so order matters: ".jar" inside a ".war!/" must be tested before the
			// plain ".jar" case.
			if (classContainer.startsWith("vfs:") || classContainer.startsWith("vfsfile:")) {
				logger.debug("classContainer with \"vfs\"");

				manifest = VFSUtils.getManifest(VFS.getChild(new URI(classContainer)));

			} else if (classContainer.endsWith(".jar!/")) {
				logger.debug("classContainer .jar!/");

				URL url = new URL(classContainer + "META-INF/MANIFEST.MF");
				manifest = new Manifest(url.openStream());
			} else if (classContainer.endsWith(".jar") && classContainer.contains(".war!/")) {
				logger.debug("classContainer \".jar\" e \".war!/\"");

				ByteArrayOutputStream bOut = null;
				// The outer war stream is read entry by entry until the manifest is found; a null
				// result means the entry is absent.
				bOut = readZipEntry(null, new URL(classContainer).openStream(), "META-INF/MANIFEST.MF");

				if (bOut != null) {
					manifest = new Manifest(new ByteArrayInputStream(bOut.toByteArray()));
				} else {
					throw new Exception("MANIFEST.MF file not found");
				}
			} else if (classContainer.endsWith(".jar")) {
				logger.debug("classContainer endsWith \".jar\"");

				URL url = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");

				manifest = new Manifest(url.openStream());
			} else if (classContainer.startsWith(filePrefix)) {
				logger.debug("classContainer startsWith \"file:\"");

				// Retrieve only the project root directory from the <classContainer>
				String projectPath = classContainer.substring(filePrefix.length() + 1);
				try {
					// First we try accessing the file
					inputStream = new FileInputStream(new File(projectPath + "META-INF/MANIFEST.MF"));
				} catch (FileNotFoundException e) {
					// Falls back to stripping the class's own path, for when the location points
					// at the class file rather than a root directory.
					projectPath = classContainer.substring(filePrefix.length() + 1);

					String pathSeparator = null;
					if (projectPath.indexOf("\\") != -1) {
						pathSeparator = "\\";
					} else if (projectPath.indexOf("/") != -1) {
						pathSeparator = "/";
					}
					// Turns the dotted class name into a path using whichever separator the
					// location contains; if it has neither, pathSeparator stays null and this call
					// throws, ending in the generic catch.
					String classPath = CertisignerVersion.class.getCanonicalName().replaceAll("\\.", Matcher.quoteReplacement(pathSeparator));
					if (projectPath.indexOf(classPath) != -1) {
						projectPath = projectPath.replace(classPath + ".class", "");
					}

					if (!projectPath.endsWith(pathSeparator)) {
						projectPath += pathSeparator;
					}

					inputStream = new FileInputStream(new File(projectPath + "META-INF/MANIFEST.MF"));
				}
				manifest = new Manifest(inputStream);

			} else if (classContainer.startsWith("jar:file:") && classContainer.endsWith(".war")) {
				logger.debug("classContainer \"jar:file\" e \".war!/\"");

				URL url = new URL(classContainer);
				// The certisigner jar is packed inside the war's library folder

				ByteArrayOutputStream bOut = null;
				// Each attempt opens a new stream, because readZipEntry closes the stream it is
				// given.
				bOut = readZipEntry(null, url.openStream(), "WEB-INF/lib/certisigner.jar");
				if (bOut == null) {
					bOut = readZipEntry(bOut, url.openStream(), "WEB-INF/lib/certisignerDesenvOnly.jar");
				}
				if (bOut != null) {
					// The inner jar's bytes are read again as a zip to extract its own manifest.
					bOut = readZipEntry(bOut, new ByteArrayInputStream(bOut.toByteArray()), "META-INF/MANIFEST.MF");
				} else {
					throw new Exception("certisigner.jar file not found");
				}

				if (bOut != null) {
					manifest = new Manifest(new ByteArrayInputStream(bOut.toByteArray()));
				} else {
					throw new Exception("MANIFEST.MF file not found");
				}
			}

			// If no branch matched, manifest stays null and both fields fall through to the
			// default below.
			if (manifest != null) {
				version = manifest.getMainAttributes().getValue("Implementation-Version");
				productId = manifest.getMainAttributes().getValue("Implementation-Product");
				logger.info("Certisigner Version: {}", version);
				logger.info("Certisigner ProductId: {}", productId);
			}

		} catch (Exception e) {
			// Any failure is swallowed so callers always get a string; the default below takes
			// over.
			logger.debug("Not important - Exception: {}", e.getMessage());
		} finally {
			// Close the input stream
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.debug("Not important - IOException: {}", e.getMessage());
				}
			}
		}

		StringBuilder versionInfo = new StringBuilder();
		// A failed lookup stores the default, so getVersion and getProductId do not retry on later
		// calls.
		if (version == null) {
			versionInfo.append("ENGINEERING BUILD");
			version = "ENGINEERING BUILD";
		} else {
			versionInfo.append(version);
		}
		if (productId == null) {
			productId = "ENGINEERING BUILD";
		}

		return versionInfo.toString();
	}

	/**
	 * The reads and returns the zip entry (only one entry is supported)
	 * 
	 * @param buffer
	 *            the buffer returned when the entry is not found.
	 * @param zipStream
	 *            the zip stream to be read.
	 * @param entryName
	 *            the entry to be read.
	 * @return the entry content.
	 * @throws IOException
	 *            Signals that an I/O exception has occurred.
	 */
	private static ByteArrayOutputStream readZipEntry(ByteArrayOutputStream buffer, final InputStream zipStream, final String entryName)
			throws IOException {

		try {
			final int BUFFER = 2048;
			int count;
			byte data[] = new byte[BUFFER];

			boolean found = false;

			ZipInputStream zInput = new ZipInputStream(zipStream);
			try {
				ZipEntry entry;
				while (!found && (entry = zInput.getNextEntry()) != null) {
					if (entry.getName().equalsIgnoreCase(entryName)) {
						found = true;
						buffer = new ByteArrayOutputStream();
						try {
							buffer = new ByteArrayOutputStream();
							// Reads only the current entry: ZipInputStream returns -1 at the end
							// of each entry.
							while ((count = zInput.read(data)) > 0) {
								buffer.write(data, 0, count);
							}
						} finally {
							buffer.close();
						}
					}
				}

			} finally {
				zInput.close();
			}
		} catch (FileNotFoundException e) {
			logger.debug(e.getMessage());
		}
		return buffer;
	}

}
