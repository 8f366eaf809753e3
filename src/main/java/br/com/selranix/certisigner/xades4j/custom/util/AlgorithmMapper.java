package br.com.selranix.certisigner.xades4j.custom.util;

/**
 * Enum to map algorithms between their XML signature URLs and the TSA algorithm and digest URL
 */
public enum AlgorithmMapper {

    SHA1("SHA1",
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "SHA1",
            "http://www.w3.org/2000/09/xmldsig#sha1"),

    SHA256("SHA-256",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            "SHA-256",
            "http://www.w3.org/2001/04/xmlenc#sha256");

    private String xmlUrl;

    private String id;

    private String tsaAlgorithm;

    private String tsaDigestUrl;

    /**
     * Parameters come in a different order from the fields: id first, then the XML signature URL.
     * New constants must follow this order.
     */
    AlgorithmMapper(String id, String url, String tsaAlgorithm, String tsaDigestUrl) {
        this.xmlUrl = url;
        this.id = id;
        this.tsaAlgorithm = tsaAlgorithm;
        this.tsaDigestUrl = tsaDigestUrl;
    }

    /**
     * Responsible to get TSA algorithm based on the XML Url
     *
     * @param xmlUrl xml Url
     *
     * @return return the TSA Algorithm, or null if no mapping matches
     */
    public static String getTsaFromURL(String xmlUrl) {
        String tsaAlgorithm = null;

        // Matching is an exact, case-sensitive string comparison, and the first constant in
        // declaration order wins. A null or unknown URL falls through and returns null, so callers
        // must handle null.
        for (AlgorithmMapper mapper : AlgorithmMapper.values()) {
            if (mapper.getXmlUrl().equals(xmlUrl)) {
                tsaAlgorithm = mapper.getTsaAlgorithm();
                break;
            }
        }

        return tsaAlgorithm;
    }

    /**
     * Responsible to get the TSA Digest URL for the XML Url passed as parameter
     *
     * @param xmlUrl xml Url
     *
     * @return Digest Url, or null if no mapping matches
     */
    public static String getTsaDigestURLFromXmlURL(String xmlUrl) {
        String tsaDigestUrl = null;

        // Same lookup as getTsaFromURL, with the same rules: an exact match on the XML URL, the
        // first constant wins, and null comes back for null or unknown input.
        for (AlgorithmMapper mapper : AlgorithmMapper.values()) {
            if (mapper.getXmlUrl().equals(xmlUrl)) {
                tsaDigestUrl = mapper.getTsaDigestUrl();
                break;
            }
        }

        return tsaDigestUrl;
    }

    public final String getXmlUrl() {
        return this.xmlUrl;
    }

    public final String getId() {
        return id;
    }

    public final String getTsaAlgorithm() {
        return tsaAlgorithm;
    }

    public final String getTsaDigestUrl() {
        return tsaDigestUrl;
    }

}
