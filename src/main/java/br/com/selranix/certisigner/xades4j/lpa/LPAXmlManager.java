/*
 * Loads the XML (XAdES) list of approved signature policies through XStream and registers each
 * known policy version on the class-level PolicyQualifierXmlDSig qualifiers. It plugs into
 * LPAManager's reload. verifyLPAValidity deserializes the local file into policies and fetches the
 * list again once its next-update date has passed. loadPolicies then clears the five qualifiers
 * and refills them, placing policy files under the "xades" folder.
 */
package br.com.selranix.certisigner.xades4j.lpa;

import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierXmlDSig;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.util.FileUtils;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.ApprovedXmlSignaturePoliciesList;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.PolicyInfo;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPAXmlManager extends LPAManager {

    private static Logger logger = LoggerFactory.getLogger(LPAXmlManager.class);

    public LPAXmlManager(String lpa, String policyFolder) throws SignerException {
        super(lpa, policyFolder);
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // do nothing
            }
        }
        // Runs reload again after the superclass constructor has already done so, rebuilding the
        // qualifier versions a second time.
        reload(lpa, policyFolder);
    }

    @Override
    protected void verifyLPAValidity(String lpa, String lpaFilePath, File f, boolean lpa_file_missing) throws SignerException {
        XStream xstream = new XStream();
        // Default security plus this wildcard limits deserialization to types in the bean package
        // and its subpackages. processAnnotations then applies that class's XStream annotations to
        // the mapping.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {
                ApprovedXmlSignaturePoliciesList.class.getPackage().getName() + ".**"
        });
        xstream.processAnnotations(ApprovedXmlSignaturePoliciesList.class);
        // The local file parsed here comes from the File that reload passed in, while any refresh
        // below writes to lpaFilePath.
        policies = (ApprovedXmlSignaturePoliciesList)xstream.fromXML(f);
        // The list is refreshed only when its next-update date is past and reload did not just
        // fetch the file. The new copy overwrites lpaFilePath, is deserialized again and sets the
        // shared lpaUpdated flag.
        if (policies.getNextUpdateDate().before(new Date()) && !lpa_file_missing) {
            File lpaFile;
            if (FileUtils.isLocalFile(lpa)) {
                logger.info("Copying LPA file: "+lpa);
                lpaFile = copyRequiredLocalFile(lpa, lpaFilePath);
            } else {
                logger.info("Downloading LPA file: "+lpa);
                downloadRequiredFile(lpa, lpaFilePath);
                lpaFile = new File(lpaFilePath);
            }
            xstream.processAnnotations(ApprovedXmlSignaturePoliciesList.class);
            policies = (ApprovedXmlSignaturePoliciesList)xstream.fromXML(lpaFile);
            lpaUpdated = true;
        }
    }

    @Override
    protected void loadPolicies() {
        // Clearing first keeps a reload from stacking duplicate versions on these shared
        // qualifiers.
        PolicyQualifierXmlDSig.AD_RA.clearVersions();
        PolicyQualifierXmlDSig.AD_RB.clearVersions();
        PolicyQualifierXmlDSig.AD_RC.clearVersions();
        PolicyQualifierXmlDSig.AD_RT.clearVersions();
        PolicyQualifierXmlDSig.AD_RV.clearVersions();
        for (PolicyInfo policy_info : policies.getPolicyInfos()) {
            loadPolicy(policy_info);
        }
    }
    @Override
    protected void loadPolicy(PolicyInfo policy_info) {
        PolicyQualifier policy_qualifier = null;
        String oid = policy_info.getXadesIdentifier().getOidPart();

        // OIDs are matched case-insensitively; a policy whose identifier matches none of the five
        // qualifiers is ignored.
        if (oid.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RB.getOid())) {
            policy_qualifier = PolicyQualifierXmlDSig.AD_RB;
        } else if (oid.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RT.getOid())) {
            policy_qualifier = PolicyQualifierXmlDSig.AD_RT;
        } else if (oid.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RV.getOid())) {
            policy_qualifier = PolicyQualifierXmlDSig.AD_RV;
        } else if (oid.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RC.getOid())) {
            policy_qualifier = PolicyQualifierXmlDSig.AD_RC;
        } else if (oid.equalsIgnoreCase(PolicyQualifierXmlDSig.AD_RA.getOid())) {
            policy_qualifier = PolicyQualifierXmlDSig.AD_RA;
        }
        if (policy_qualifier != null) {
            getPolicyVersionFromPolicyInfo(policy_info, policy_qualifier, "xades");
        }
    }
}
