// Stand-in for the e-Sec SDK class br.com.esec.asn1.ByteArrayByteSource (the SDK itself can't be had).
package br.com.esec.asn1;

import java.io.ByteArrayInputStream;

/**
 * A byte source over a byte array, which it keeps by reference.
 */
public class ByteArrayByteSource extends ByteSource {

	private final byte[] data;

	public ByteArrayByteSource(byte[] data) {
		this.data = data;
	}

	@Override
	public int getSize() {
		return data.length;
	}

	@Override
	public ByteSourceStream getReadStream() {
		return new ByteSourceStream(new ByteArrayInputStream(data));
	}
}
