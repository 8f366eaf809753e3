package br.com.selranix.certisigner.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves utilities methods that
 * involves file manipulation.
 */
public class FileUtils {
	
	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	// =========================================================================
    public FileUtils() {
        if (logger.isTraceEnabled()) {
            try {
                // The probe is a top-level class, so getEnclosingConstructor returns null and the
                // exception is swallowed.
                Utilities.printLogConstructor(logger, new FileUtilsProbe().getClass().getEnclosingConstructor().getParameterTypes());
            } catch (final Exception e) {}
        }
    }
	// =========================================================================
	
	/**
	 * Downloads the URL encoded as Base64  
	 * 
	 * @param address
	 * @return the file bytes
	 */
	public static byte[] downloadFileBase64Encoded(String address) {
		try {
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			// The same limits as downloadFile.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(15000);
			
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			String result = "";
			
			// Reads byte by byte into a String, treating each byte as one char, then URL-decodes
			// and Base64-decodes the whole body.
			int i = in.read();
			while(i != -1) {
				char c = (char)i;
				result += c;
				i = in.read();
			}
			// Returns null, with the error logged, on any failure, including bad URL or network
			// errors.
			byte[] content = Base64.decodeBase64(URLDecoder.decode(result, "UTF-8"));
			in.close();
			return content;
		} catch(Throwable t) {
			logger.error(t.getMessage(), t);
			return null;
		} 
	}
	

	/**
	 * Downloads a file using connection timeout
	 * 
	 * @param address
	 * @return the content of the file in the URL
	 */	
	public static byte[] downloadFile(String address) {
		BufferedInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			
			logger.info("Trying to download: {}", address);
			
			URL urlObj = new URL(address);

			URLConnection conn = urlObj.openConnection();
			// The same limits as the time-stamp requests: 30 s to connect, 15 s for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(15000);
			
			in = new BufferedInputStream(conn.getInputStream());
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while (-1 != (n = in.read(buf, 0, buf.length)))
				out.write(buf, 0, n);

			return out.toByteArray();
		} catch (Throwable t) {
			logger.error("Error while trying to download " + address + ". => "
					+ t.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logger.error("Error while trying to download " + address
							+ ". => " + e.getMessage());
					// A return in finally replaces the body's return, so a close failure turns a
					// successful download into null.
					return null;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error("Error while trying to download " + address
							+ ". => " + e.getMessage());
					return null;
				}
			}
		}
	}

	public Date downloadDate(String url) {
		try {
			byte[] content = downloadFile(url);
			// downloadFile returns null on failure, and new String(null) throws, which the catch
			// below turns into null.
			String contentString = new String(content);
			// The body must be a plain epoch-millisecond number, e.g. "1700000000000"; surrounding
			// whitespace fails parsing.
			long millis = Long.parseLong(contentString);
			return new java.util.Date(millis);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Downloads a URL and saves its content to a local file
	 * 
	 * @param fileURL
	 * @param outputFilePath
	 * @return the file
	 */
	public static File downloadFileToFile(String fileURL, String outputFilePath) {
		try {

			File file = null;
			byte[] contents = downloadFile(fileURL);
			// When the download fails no file is created and null is returned.
			if (contents != null) {

				file = new File(outputFilePath);
				File dir = file.getParentFile(); // get the parent dir of the file
				if (dir != null) {
					dir.mkdirs(); // create the parent dir
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(contents);
				out.flush();
				out.close();
			}

			if (logger.isTraceEnabled()) { 
				Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
				logger.trace(new StringBuilder().append("FILE URL: \"").append(fileURL).append(" DOWNLOADED TO:\" \"").append(outputFilePath).append("\"").toString());
			}

			return file;

		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}


	/**
	 * Verifies if the file is a local one,
	 * i.e. its URL does not contain "http".
	 * 
	 * @param fileURL
	 * @return
	 */
	public static boolean isLocalFile(String fileURL) {
		boolean isLocal = true;

		if (fileURL != null) {
			// Any occurrence of "http" anywhere counts, so a local path containing it is treated
			// as remote; null counts as local.
			isLocal = fileURL.indexOf("http") == -1; 
		}
		return isLocal;
	}

	/**
	 * Simply copies a file (only bytes). Create directories if needed.
	 * 
	 * @param source
	 * @param target
	 * @return
	 */
	public static File copyFile(String source, String target) {
		// The target File is returned even when copying failed; only logging reports the error.
		File dstFile = null;
		
		try {
		
			File srcFile = new File(source);
			dstFile = new File(target);
			File dstParent = dstFile.getParentFile(); // get the parent dir of the file
			if (dstParent != null) {
				dstParent.mkdirs(); // create the parent dir
			}

			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(dstFile);

			byte[] buffer = new byte[1024];
			int length;

			// Streams are not closed if a read or write throws.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return dstFile;
	}
	
}
