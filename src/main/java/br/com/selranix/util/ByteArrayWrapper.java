package br.com.selranix.util;

import br.com.esec.asn1.ByteArrayByteSource;

/**
 * Bytes held in memory (content or signature), passed where a ByteSource is expected.
 */
public class ByteArrayWrapper extends ByteArrayByteSource {

	/** Wraps the array itself, not a copy. */
	public ByteArrayWrapper(byte[] data) {
		super(data);
	}
}
