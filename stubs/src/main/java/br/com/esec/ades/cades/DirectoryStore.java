// Helper of the e-Sec SDK stand-ins in br.com.esec.ades.cades (no e-Sec class of this name is known).
package br.com.esec.ades.cades;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Objects kept as DER files named by the hex SHA-256 of their content, in one directory. */
class DirectoryStore {

	private static final Logger logger = LoggerFactory.getLogger(DirectoryStore.class);

	private final File dir;

	DirectoryStore(File dir) {
		this.dir = dir;
	}

	/** Writes the object unless it is there already; failures are logged. */
	synchronized void put(byte[] der) {
		try {
			if (!dir.exists())
				dir.mkdirs();
			File f = new File(dir, Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(der)) + ".der");
			if (!f.exists())
				Files.write(f.toPath(), der);
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.warn("Cannot store in {}: {}", dir, e.toString());
		}
	}

	/** The content of every stored file. */
	synchronized List<byte[]> all() {
		List<byte[]> list = new ArrayList<byte[]>();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".der"));
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				list.add(Files.readAllBytes(files[i].toPath()));
			} catch (IOException e) {
				logger.warn("Cannot read {}: {}", files[i], e.toString());
			}
		}
		return list;
	}
}
