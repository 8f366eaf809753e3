/*
 * Loads the CMS (CAdES) list of approved signature policies and registers each known policy
 * version on the class-level PolicyQualifierCms qualifiers. The shared reload flow in LPAManager
 * fetches the list if it is absent, then calls verifyLPAValidity here. That method parses the
 * bytes into policies and, once the next-update date has passed, fetches and parses the list
 * again. loadPolicies then clears the five qualifiers and refills them from the parsed list,
 * downloading each referenced policy file under the "cades" folder.
 */
package br.com.selranix.certisigner.xades4j.lpa;

import br.com.selranix.ades.cades.signingpolicy.icpbrasil.LPASignaturePoliciesListException;
import br.com.selranix.ades.cades.signingpolicy.icpbrasil.LPASignaturePoliciesListV2;
import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierCms;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.util.FileUtils;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.ApprovedCmsSignaturePoliciesList;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.PolicyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LPACmsManager extends LPAManager {

    private static Logger logger = LoggerFactory.getLogger(LPACmsManager.class);

    public LPACmsManager(String lpa, String policyFolder) throws SignerException {
        super(lpa, policyFolder);
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // do nothing
            }
        }
        // Reload runs a second time here, after the superclass constructor has already run it
        // once; this pass parses the local file again and rebuilds the qualifier versions.
        reload(lpa, policyFolder);
    }

    @Override
    protected void verifyLPAValidity(String lpa, String lpaFilePath, File f, boolean lpa_file_missing) throws SignerException {
        // Downloads and copies below overwrite the same local LPA file that reload passed in.
        parsePoliciesList(readFileBytes(lpaFilePath));

        // The list is refreshed only when its next-update date is in the past and reload did not
        // just fetch it; a freshly fetched copy is used as is. Both branches write over
        // lpaFilePath, then parse it again and set the static lpaUpdated flag.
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
            parsePoliciesList(readFileBytes(lpaFile.getAbsolutePath()));
            lpaUpdated = true;
        }
    }

    /**
     * Lê o arquivo LPA V2
     */
    private LPASignaturePoliciesListV2 parsePoliciesList(byte[] file_bytes) throws SignerException {
        LPASignaturePoliciesListV2 lpa;
        try {
            lpa = new LPASignaturePoliciesListV2(file_bytes);
            // Assigning the shared policies field is the effect that loadPolicies relies on;
            // verifyLPAValidity ignores the returned object.
            policies = new ApprovedCmsSignaturePoliciesList(lpa);
            return lpa;
        } catch (LPASignaturePoliciesListException e) {
            logger.error(e.getMessage());
            throw new SignerException(e);
        }
    }


    /**
     * Reads the whole file into an array sized by available(); when the file cannot be opened it
     * logs the error and returns null.
     */
    private static byte[] readFileBytes(String filePath) {
        byte[] buffer = null;
        try {
            File f = new File(filePath);
            FileInputStream fis = new FileInputStream(f);
            buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
        } catch (FileNotFoundException fne) {
            logger.error(fne.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return buffer;
    }
    @Override
    protected void loadPolicies() {
        // Clearing first stops a reload from adding duplicate versions to these shared qualifiers.
        PolicyQualifierCms.AD_RA.clearVersions();
        PolicyQualifierCms.AD_RB.clearVersions();
        PolicyQualifierCms.AD_RC.clearVersions();
        PolicyQualifierCms.AD_RT.clearVersions();
        PolicyQualifierCms.AD_RV.clearVersions();
        for (PolicyInfo policy_info : policies.getPolicyInfos()) {
            loadPolicy(policy_info);
        }
    }
    @Override
    protected void loadPolicy(PolicyInfo policy_info) {
        PolicyQualifier policy_qualifier = null;
        String oid = policy_info.getXadesIdentifier().getOidPart();

        // The identifier is matched case-insensitively against each qualifier's OID; a policy that
        // matches none of the five is skipped.
        if (oid.equalsIgnoreCase(PolicyQualifierCms.AD_RB.getOid())) {
            policy_qualifier = PolicyQualifierCms.AD_RB;
        } else if (oid.equalsIgnoreCase(PolicyQualifierCms.AD_RT.getOid())) {
            policy_qualifier = PolicyQualifierCms.AD_RT;
        } else if (oid.equalsIgnoreCase(PolicyQualifierCms.AD_RV.getOid())) {
            policy_qualifier = PolicyQualifierCms.AD_RV;
        } else if (oid.equalsIgnoreCase(PolicyQualifierCms.AD_RC.getOid())) {
            policy_qualifier = PolicyQualifierCms.AD_RC;
        } else if (oid.equalsIgnoreCase(PolicyQualifierCms.AD_RA.getOid())) {
            policy_qualifier = PolicyQualifierCms.AD_RA;
        }
        if (policy_qualifier != null) {
            getPolicyVersionFromPolicyInfo(policy_info, policy_qualifier, "cades");
        }
    }
}
