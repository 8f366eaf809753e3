// Stand-in for the e-Sec SDK class br.com.esec.pkix.cms.CMSRawMessage (the SDK itself can't be had).
package br.com.esec.pkix.cms;

import br.com.esec.asn1.ByteSource;

/** Raw CMS "data" content. */
public class CMSRawMessage extends CMSMessage {

	private final ByteSource source;

	public CMSRawMessage(ByteSource source) {
		this.source = source;
	}

	/** The content bytes. */
	public ByteSource getByteSource() {
		return source;
	}
}
