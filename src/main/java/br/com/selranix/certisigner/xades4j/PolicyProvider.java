/*
 * Gives xades4j the signature policy identifier and the policy document. The identifier is built
 * from the whole OID of a qualifier version. The document is held as bytes, as a stream, or as
 * both when it comes from a SignaturePolicyFile. getSignaturePolicy prefers the bytes, whereas
 * getSignaturePolicyDocumentStream prefers the stream and wraps the bytes in a new
 * ByteArrayInputStream only when no stream is held.
 */
package br.com.selranix.certisigner.xades4j;

import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.policies.SignaturePolicyFile;
import br.com.selranix.certisigner.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.properties.IdentifierType;
import xades4j.properties.ObjectIdentifier;
import xades4j.properties.SignaturePolicyBase;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.providers.SignaturePolicyDocumentProvider;
import xades4j.providers.SignaturePolicyInfoProvider;

public class PolicyProvider implements SignaturePolicyDocumentProvider, SignaturePolicyInfoProvider {

    private static Logger log = LoggerFactory.getLogger(PolicyProvider.class);

    /**
     * Each of the first two constructors sets only one of these two fields. The third may set
     * either one, both, or neither.
     */
    private byte[] policyBytes = null;

    private InputStream policyStream = null;

    /**
     * Supplies the OID that identifies the policy.
     */
    private PolicyQualifierVersion qualifierVersion = null;

    public PolicyProvider(PolicyQualifierVersion qualifierVersion, byte[] policyBytes) {

        try {

            if (log.isTraceEnabled()) {

                Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());

            }

        } catch (Exception e) {}

        this.policyBytes = policyBytes;
        this.qualifierVersion = qualifierVersion;
    }

    public PolicyProvider(PolicyQualifierVersion qualifierVersion, InputStream policyStream) {

        try {

            if (log.isTraceEnabled()) {

                Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());

            }

        } catch (Exception e) {}

        this.policyStream = policyStream;
        this.qualifierVersion = qualifierVersion;

    }

    public PolicyProvider(PolicyQualifierVersion qualifierVersion,
            SignaturePolicyFile policyFile) {

        try {

            if (log.isTraceEnabled()) {

                Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());

            }

        } catch (Exception e) {}

        // Each source is copied only when present, so a policy file with neither leaves both
        // fields null and both getters return null.
        if (policyFile.getFile() !=  null) {

            this.policyStream = policyFile.getFile();

        }

        if (policyFile.getFileBytes() != null) {

            this.policyBytes = policyFile.getFileBytes();

        }

        this.qualifierVersion = qualifierVersion;

    }

    @Override
    public SignaturePolicyBase getSignaturePolicy() {

        if (log.isTraceEnabled()) {

            Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        // The OID is written as a URI-form identifier. If neither bytes nor a stream is held, the
        // method returns null instead of a property.
        ObjectIdentifier policyId = new ObjectIdentifier(qualifierVersion.getWholeOid(), IdentifierType.OIDAsURI);
        SignaturePolicyIdentifierProperty spIdProp = null;

        if (policyBytes != null) {

            spIdProp = new SignaturePolicyIdentifierProperty(policyId, policyBytes);

        } else {

            if (policyStream != null) {

                spIdProp = new SignaturePolicyIdentifierProperty(policyId, policyStream);

            }

        }

        return spIdProp;

    }

    @Override
    public InputStream getSignaturePolicyDocumentStream(ObjectIdentifier sigPolicyId) {

        // A held stream is returned as the same object each time, so a second call gets a stream
        // that may already have been read. Bytes produce a fresh stream on every call. The policy
        // id argument plays no part in the result.
        InputStream policy = policyStream;

        if (policy == null) {
            if (policyBytes != null) {
                policy = new ByteArrayInputStream(policyBytes);

            }
        }

        return policy;

    }

}
