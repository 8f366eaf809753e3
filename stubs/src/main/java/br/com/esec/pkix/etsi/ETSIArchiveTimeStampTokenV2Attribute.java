// Stand-in for the e-Sec SDK class br.com.esec.pkix.etsi.ETSIArchiveTimeStampTokenV2Attribute (the SDK itself can't be had).
package br.com.esec.pkix.etsi;

import java.io.IOException;

import br.com.esec.pkix.tsp.TSPToken;
import br.com.esec.pkix.x509.X509Attribute;

/**
 * Stand-in for the e-Sec SDK's ETSIArchiveTimeStampTokenV2Attribute (the SDK itself can't be had):
 * the archive-time-stamp v2 unsigned attribute of RFC 5126, id-aa-ets-archiveTimestampV2.
 */
public class ETSIArchiveTimeStampTokenV2Attribute extends ETSISignatureTimeStampTokenAttribute {

	public static final String OID = "1.2.840.113549.1.9.16.2.48";

	ETSIArchiveTimeStampTokenV2Attribute() {
	}

	public ETSIArchiveTimeStampTokenV2Attribute(TSPToken token) throws IOException {
		super(OID, token);
	}

	public static void register() {
		X509Attribute.register(OID, ETSIArchiveTimeStampTokenV2Attribute.class);
	}
}
