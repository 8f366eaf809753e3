// Stand-in for the e-Sec SDK class br.com.esec.asn1.FileByteSource (the SDK itself can't be had).
package br.com.esec.asn1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A byte source over a file, opened lazily; {@link #close()} closes every stream it opened.
 */
public class FileByteSource extends ByteSource {

	private static final Logger logger = LoggerFactory.getLogger(FileByteSource.class);

	private final File file;
	private final List<ByteSourceStream> opened = new ArrayList<>();

	public FileByteSource(File file) {
		this.file = file;
	}

	@Override
	public int getSize() {
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			throw new IllegalStateException("File too large for a byte source: " + file);
		}
		return (int) length;
	}

	@Override
	public synchronized ByteSourceStream getReadStream() throws ByteSourceException {
		try {
			ByteSourceStream stream = new ByteSourceStream(new FileInputStream(file));
			opened.add(stream);
			return stream;
		} catch (IOException e) {
			throw new ByteSourceException("Cannot open " + file, e);
		}
	}

	/** Closes every stream opened on the file; may be called more than once. */
	public synchronized void close() {
		for (ByteSourceStream stream : opened) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.debug("Closing {}: {}", file, e.getMessage());
			}
		}
		opened.clear();
	}
}
