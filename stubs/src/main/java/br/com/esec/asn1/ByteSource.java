// Stand-in for the e-Sec SDK class br.com.esec.asn1.ByteSource (the SDK itself can't be had).
package br.com.esec.asn1;

/**
 * A sized block of bytes that can be read any number of times, each read starting at its
 * beginning.
 */
public abstract class ByteSource {

	/** Number of bytes in the source. */
	public abstract int getSize();

	/** Opens a new stream over the whole source, at offset 0. */
	public abstract ByteSourceStream getReadStream() throws ByteSourceException;
}
