/*
 * Tells xades4j which signature, digest and canonicalization algorithms to use. The choice is made
 * once in the constructor from two names, each given as SHA1, SHA-1, SHA256, SHA-256 or a
 * signature URI and compared case-insensitively. Only an RSA signature algorithm is ever
 * registered, and both digests stay SHA-1 when a name matches no case. Canonicalization is
 * Canonical XML without comments for both the signature and the time-stamp properties.
 */
package br.com.selranix.certisigner.xades4j;

import br.com.selranix.certisigner.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.Algorithm;
import xades4j.algorithms.CanonicalXMLWithoutComments;
import xades4j.algorithms.GenericAlgorithm;
import xades4j.providers.AlgorithmsProviderEx;

public class SDKAlgorithmsProvider implements AlgorithmsProviderEx {

    private static Logger log = LoggerFactory.getLogger(SDKAlgorithmsProvider.class);

    /**
     * Digest URI for references. It changes only when the signing name matches one of the SHA-256
     * forms.
     */
    private String dataObjsDigestUri = "http://www.w3.org/2000/09/xmldsig#sha1";

    private String timeStampDigestUri = "http://www.w3.org/2000/09/xmldsig#sha1";

    /**
     * Maps a key algorithm name to its signature algorithm, and holds at most the single RSA
     * entry.
     */
    private final Map<String, Algorithm> algorithms;

    public SDKAlgorithmsProvider(String signAlgName, String tspAlgName) {

        try {

            if (log.isTraceEnabled()) {

                Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());

            }

        } catch (Exception e) {}

        this.algorithms = new HashMap<String, Algorithm>(1);

        // A signing name that matches neither case leaves the map empty, so every later
        // getSignatureAlgorithm call throws UnsupportedAlgorithmException, and dataObjsDigestUri
        // stays SHA-1.
        if (signAlgName.equalsIgnoreCase("SHA1") || signAlgName.equalsIgnoreCase("SHA-1")
                || signAlgName.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {

            algorithms.put("RSA", new GenericAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1", new Node[0]));
            dataObjsDigestUri =  "http://www.w3.org/2000/09/xmldsig#sha1";

        } else if (signAlgName.equalsIgnoreCase("SHA256") || signAlgName.equalsIgnoreCase("SHA-256")
                || signAlgName.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {

            algorithms.put("RSA", new GenericAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", new Node[0]));
            dataObjsDigestUri =  "http://www.w3.org/2001/04/xmlenc#sha256";

        }

        // The time-stamp name also accepts SHA512, SHA-512 or the rsa-sha512 URI. The digest URI
        // keeps only the hash part, so the rsa-sha256 URI maps to the xmlenc sha256 digest.
        if (tspAlgName.equalsIgnoreCase("SHA1") || tspAlgName.equalsIgnoreCase("SHA-1")
                || tspAlgName.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {

            timeStampDigestUri =  "http://www.w3.org/2000/09/xmldsig#sha1";

        } else if (tspAlgName.equalsIgnoreCase("SHA256") || tspAlgName.equalsIgnoreCase("SHA-256")
                || tspAlgName.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {

            timeStampDigestUri =  "http://www.w3.org/2001/04/xmlenc#sha256";

        } else if (tspAlgName.equalsIgnoreCase("SHA512") || tspAlgName.equalsIgnoreCase("SHA-512")
                || tspAlgName.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")) {

            timeStampDigestUri =  "http://www.w3.org/2001/04/xmlenc#sha512";

        }

    }

    @Override
    public Algorithm getSignatureAlgorithm(String keyAlgorithmName) throws UnsupportedAlgorithmException {

        if (log.isTraceEnabled()) {

            Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        // The lookup uses the exact, case-sensitive key, so only RSA finds an entry; rsa or EC,
        // for example, throws.
        Algorithm algorithm = algorithms.get(keyAlgorithmName);

        if (null == algorithm) {

            throw new UnsupportedAlgorithmException("Signature algorithm not supported by the provider", keyAlgorithmName);

        }

        return algorithm;
    }

    @Override
    public Algorithm getCanonicalizationAlgorithmForSignature() {
        return new CanonicalXMLWithoutComments();
    }

    @Override
    public Algorithm getCanonicalizationAlgorithmForTimeStampProperties() {
        return getCanonicalizationAlgorithmForSignature();
    }

    @Override
    public String getDigestAlgorithmForDataObjsReferences() {
        return dataObjsDigestUri;
    }

    /**
     * Reference properties use the same digest as the data object references.
     */
    @Override
    public String getDigestAlgorithmForReferenceProperties() {
        return getDigestAlgorithmForDataObjsReferences();
    }

    @Override
    public String getDigestAlgorithmForTimeStampProperties() {
        return timeStampDigestUri;
    }

}
