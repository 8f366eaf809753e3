// Stand-in for the e-Sec SDK class br.com.esec.asn1.ByteSourceStream (the SDK itself can't be had).
package br.com.esec.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose {@link #readBytes(byte[])} fills the whole buffer unless the data ends.
 */
public class ByteSourceStream extends InputStream {

	private final InputStream in;

	public ByteSourceStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads until the buffer is full or the data ends.
	 *
	 * @return the number of bytes read: {@code buf.length} unless the data ended, 0 at the end
	 */
	public int readBytes(byte[] buf) throws ByteSourceException {
		try {
			return in.readNBytes(buf, 0, buf.length);
		} catch (IOException e) {
			throw new ByteSourceException("Read failed", e);
		}
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
