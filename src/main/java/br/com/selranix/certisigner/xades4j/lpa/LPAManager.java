/*
 * Shared base for managing an ICP-Brasil list of approved signature policies (LPA) and the policy
 * files it references, all stored under a local policy folder. reload creates the folder and
 * copies or downloads the list when it is not already there. It then calls the subclass's
 * verifyLPAValidity to parse the list into policies and possibly refresh it, and loadPolicies to
 * register versions. Subclasses route each policy into getPolicyVersionFromPolicyInfo, which maps
 * its URI to a local path, downloads the file if absent and attaches a PolicyQualifierVersion to
 * the qualifier. The static lpaUpdated flag is shared by every manager.
 */
package br.com.selranix.certisigner.xades4j.lpa;

import br.com.selranix.certisigner.bean.PolicyQualifier;
import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.util.FileUtils;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.ApprovedSignaturePoliciesInterface;
import br.com.selranix.certisigner.xades4j.lpa.xml.bean.PolicyInfo;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LPAManager {

    private static Logger logger = LoggerFactory.getLogger(LPAManager.class);

    /**
     * Set by verifyLPAValidity and read by loadPolicies, so it must be assigned before
     * loadPolicies runs; reload keeps that order.
     */
    ApprovedSignaturePoliciesInterface policies = null;
    private String policyFolder = null;

    /**
     * Static, so once any manager fetches or refreshes a list the flag stays true for all of them;
     * nothing here resets it.
     */
    protected static boolean lpaUpdated = false;
    protected static final String FOLDER_ICP_BRASIL = "icp-brasil";

    /**
     * Captures the run of non-slash characters at the end of the string, so "a/b/PA_AD_RB.der"
     * gives "PA_AD_RB.der" and a value ending in a slash gives an empty name.
     */
    private static final Pattern lastSlashPattern = Pattern.compile("[\\/\\\\]{0,2}([^\\/\\\\]*)$");

    public LPAManager(String lpa_url, String policyFolder) throws SignerException {
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
                // do nothing
            }
        }
        // reload calls abstract methods, so the subclass overrides run before the subclass
        // constructor body.
        reload(lpa_url, policyFolder);
    }
    public void reload(String lpa_url, String policyFolder) throws SignerException {
        File f = new File(policyFolder);
        if (!f.exists()) {
            logger.info("Policies Folder not found. Trying to create.");
            f.mkdirs();
        }


        this.policyFolder = policyFolder;

        boolean lpa_file_missing = false;
        // The local copy of the list keeps the source's file name inside policyFolder.
        String lpaFileName = getFileNameAfterLastSlash(lpa_url);

        String lpa_tmp_file = policyFolder+"/"+lpaFileName;
        File lpa_file = new File(lpa_tmp_file);
        if (!lpa_file.exists()) {

            // Download LPA
            if (FileUtils.isLocalFile(lpa_url)) {
                logger.info("Copying LPA file: "+lpa_url);
                lpa_file = copyRequiredLocalFile(lpa_url, lpa_tmp_file);
            } else {
                logger.info("Downloading LPA file: "+lpa_url);
                downloadRequiredFile(lpa_url, lpa_tmp_file);
                lpa_file = new File(lpa_tmp_file);
            }
            // Marks the list as just fetched so verifyLPAValidity skips its date-based refresh;
            // lpaUpdated is set only if the copy or download actually produced the file.
            lpa_file_missing = true;
            if (lpa_file.exists()) {
                lpaUpdated = true;
            }
        }

        verifyLPAValidity(lpa_url, lpa_tmp_file, lpa_file, lpa_file_missing);

        // Load Policies referenced by the LPA
        loadPolicies();
    }

    public String getAlgorithmFromURI(String sigMethUri) {
        String algoritmo = null;
        if (sigMethUri != null && sigMethUri.indexOf("#") != -1) {
            algoritmo = sigMethUri.substring(sigMethUri.indexOf("#") + 1, sigMethUri.length());
            // Turns the fragment's digest name into a Java-style one: a URI ending in
            // "#rsa-sha256" gives "rsa-SHA-256", with every occurrence replaced; a URI without "#"
            // gives null.
            if (algoritmo.indexOf("sha") != -1 || algoritmo.indexOf("SHA") != -1) {
                algoritmo = algoritmo.replace("SHA", "SHA-").replace("sha", "SHA-");
            }
        }
        return algoritmo;
    }

    protected String getRelativePolicyFolderPath(String policy_file_name, String signature_type) {
        String policy_folder = "";

        int index;
        // A "_v" marks a versioned name. For example, "PA_AD_RB_v2_3.der" yields "v2_3", which
        // becomes "v2.3", giving separator + "icp-brasil" + separator + "v2.3" + separator +
        // signature type. Names without "_v" go under "v1.0".
        if ((index = policy_file_name.indexOf("_v")) != -1) {
            String versao = policy_file_name.substring(index+1, policy_file_name.indexOf("."));
            versao = versao.replaceAll("_", "\\.");

            policy_folder = File.separator + FOLDER_ICP_BRASIL + File.separator + versao + File.separator + signature_type;
        } else {
            // fixa a versão 1.0
            policy_folder = File.separator + FOLDER_ICP_BRASIL + File.separator + "v1.0" + File.separator + signature_type;
        }
        return policy_folder;
    }

    protected String getCertisignerPolicyFileName(String policy_file_name) {
        if (policy_file_name.indexOf("_v") != -1) {
            // Strips a "_vN_N" tag of single digits, so "PA_AD_RB_v2_3.der" is stored as
            // "PA_AD_RB.der" inside its versioned folder.
            policy_file_name = policy_file_name.replaceAll("_v[0-9]_[0-9]", "");
        }
        return policy_file_name;
    }

    protected String getFileNameAfterLastSlash(String url) {
        Matcher m = lastSlashPattern.matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }


    protected abstract void verifyLPAValidity(String lpa, String lpa_tmp_file, File lpa_file, boolean lpa_file_missing) throws SignerException;

    public void downloadRequiredFile(String url, String tmp_file) {
        FileUtils.downloadFileToFile(url, tmp_file);
    }

    public File copyRequiredLocalFile(String url, String tmp_file) {
        return FileUtils.copyFile(url, tmp_file);
    }

    protected abstract void loadPolicies();

    protected abstract void loadPolicy(PolicyInfo policy_info);

    protected PolicyQualifierVersion getPolicyQualifierVersionFromPolicyInfo(PolicyInfo policy_info, PolicyQualifier policy_qualifier, String policy_file) {
        Calendar not_before = Calendar.getInstance();
        not_before.setTime(policy_info.getSigningPeriod().getNotBeforeDate());
        Calendar not_after = Calendar.getInstance();
        not_after.setTime(policy_info.getSigningPeriod().getNotAfterDate());
        Calendar termination_date = null;
        if (policy_info.getRevocationDateDate() != null) {
            termination_date = Calendar.getInstance();
            termination_date.setTime(policy_info.getRevocationDateDate());
        }
        String policy_uri = policy_info.getPolicyDigestAndURI().getPolicyURI();
        return new PolicyQualifierVersion(policy_info.getXadesIdentifier().getOid(), not_before, not_after, termination_date, policy_file, policy_uri);
    }

    protected void getPolicyVersionFromPolicyInfo(PolicyInfo policy_info, PolicyQualifier policy_qualifier, String signature_type) {
        String policy_uri = policy_info.getPolicyDigestAndURI().getPolicyURI();
        String policy_file_name = getFileNameAfterLastSlash(policy_uri);
        String relative_policy_folder = getRelativePolicyFolderPath(policy_file_name, signature_type);
        String policy_file = relative_policy_folder + File.separator +
                getCertisignerPolicyFileName(policy_file_name);


        String server_folder = this.policyFolder;
        // Drops one trailing "/" so that joining with the relative path, which starts with a
        // separator, does not double it. For example, "/data/policies/" becomes "/data/policies" +
        // "/icp-brasil/v2.3/xades/PA_AD_RB.der".
        if (this.policyFolder.endsWith("/")) {
            server_folder = this.policyFolder.substring(0, this.policyFolder.length() - 1);
        }
        server_folder = server_folder + policy_file;

        File f = new File(server_folder);
        // An existing file is kept as is; only missing policy files are downloaded.
        if (!f.exists()) {
            logger.info("Downloading Policy file: "+policy_uri);
            downloadRequiredFile(policy_uri, server_folder);
        }

        PolicyQualifierVersion policy_version = getPolicyQualifierVersionFromPolicyInfo(policy_info, policy_qualifier, server_folder);
        policy_version.setPolicyQualifier(policy_qualifier);
        policy_qualifier.addPolicyQualifierVersion(policy_version);
    }

}
