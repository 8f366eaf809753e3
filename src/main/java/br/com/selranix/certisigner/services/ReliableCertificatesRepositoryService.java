/*
 * Loads certificate stores described by numbered repository settings into CertificateManager
 * objects and hands them out by role. A single shared instance is built by getInstance with a
 * settings map. That call replaces any earlier state, copies the settings and creates one manager
 * per entry, registering it under DEFAULT or under its upper-cased name. The no-argument
 * getInstance only returns that instance and fails until the map version has run. Role getters
 * look a manager up by role name and fall back to the DEFAULT one, while role setters build a
 * fresh manager from a settings id and overwrite that role.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.CertificateManagerRepo;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.ReliableCertificatesRepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.DirectoryCertificateManager;
import br.com.esec.sdk.manager.FileCertificateManager;
import br.com.esec.sdk.manager.JKSCertificateManager;
import br.com.esec.sdk.manager.MSCAPICertificateManager;
import br.com.esec.sdk.manager.exceptions.CertificateManagerException;

import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reliable Certificates Repository Service.
 */
public class ReliableCertificatesRepositoryService implements ReliableCertificatesRepositoryInterface {

    private static Logger logger = LoggerFactory.getLogger(ReliableCertificatesRepositoryService.class);
    /**
     * Settings keyed by repository id; filled by getInstance(Map) and read by bindManager through
     * getReliablePropertiesById.
     */
    private Map<Integer, CertificateManagerRepo> repoProperties = null;
    /**
     * Loaded managers keyed by role or upper-cased repository name; the DEFAULT entry is the
     * fallback used by findManager.
     */
    private Map<String, CertificateManager> managers = null;
    /**
     * The single shared instance; stays null until getInstance(Map) first runs.
     */
    private static ReliableCertificatesRepositoryService instance = null;

    /**
     * Role keys. Besides naming the setter slots, they let a repository whose upper-cased name
     * equals one of them be found by the matching getter, e.g. a repository named "signature"
     * serves getSignatureCertificateManager.
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String AUTHENTICATION = "AUTHENTICATION";
    public static final String SIGNATURE = "SIGNATURE";
    public static final String CRYPTOGRAPHY = "CRYPTOGRAPHY";
    public static final String TIMESTAMP_AUTHORITY = "TIMESTAMP_AUTHORITY";
    public static final String SSL_CONTEXT = "SSL_CONTEXT";

    /**
     * ReliableCertificatesRepositoryService instance.
     */
    static ReliableCertificatesRepositoryService getInstance() throws SignerException {
        // The anonymous Object subclass exists only to reach the current Method reflectively for
        // the trace log, so the guard avoids that work when tracing is off.
        if(logger.isTraceEnabled())
            Utilities.printLogMethod(ReliableCertificatesRepositoryService.logger, new Object() {}.getClass().getEnclosingMethod());

        ReliableCertificatesRepositoryService.logger.debug("Getting instance of ReliableCertificatesRepositoryService");

        // Precondition: getInstance(Map) must have run at least once; otherwise a SignerException
        // with zero codes is thrown.
        if (ReliableCertificatesRepositoryService.instance == null)
            throw new SignerException(0, 0, 0, "Instance null. Make a call getInstance(Map<Integer, CertificateManagerRepo> staticReliableProperties) before");

        return ReliableCertificatesRepositoryService.instance;
    }

    /**
     * Replaces both maps rather than clearing them, so a map returned earlier by
     * getReliableProperties keeps its old entries.
     */
    private synchronized void resetMaps(){
        this.repoProperties = new HashMap<>();
        this.managers = new HashMap<>();
    }


    /**
     * ReliableCertificatesRepositoryService instance.
     * @param staticReliableProperties reliablePropertiesList
     */
    static synchronized ReliableCertificatesRepositoryService getInstance(Map<Integer, CertificateManagerRepo> staticReliableProperties) throws SignerException {
        if(logger.isTraceEnabled())
            Utilities.printLogMethod(ReliableCertificatesRepositoryService.logger, new Object() {}.getClass().getEnclosingMethod());

        ReliableCertificatesRepositoryService.logger.debug("Getting instance of ReliableCertificatesRepositoryService");

        // A later call reuses the same object but discards all previous settings and managers,
        // including roles bound through the setters, so references already held to the instance
        // see the new state.
        if (ReliableCertificatesRepositoryService.instance == null)
            ReliableCertificatesRepositoryService.instance = new ReliableCertificatesRepositoryService();
        else
            ReliableCertificatesRepositoryService.instance.resetMaps();

        // Settings must be copied before loadManagers, which iterates repoProperties. If a manager
        // fails to load, the exception propagates and managers created before it stay registered.
        ReliableCertificatesRepositoryService.instance.repoProperties.putAll(staticReliableProperties);
        ReliableCertificatesRepositoryService.instance.loadManagers();

        return ReliableCertificatesRepositoryService.instance;
    }

    private ReliableCertificatesRepositoryService() {
        if(logger.isTraceEnabled())
            Utilities.printLogMethod(ReliableCertificatesRepositoryService.logger, new Object() {}.getClass().getEnclosingMethod());

        resetMaps();
    }

    /**
     * Looks the name up upper-cased but stores it as given; callers here pass DEFAULT or an
     * upper-cased name, so both agree. A second registration under the same key fails, e.g. two
     * entries both flagged default, or entries named "sign" and "Sign".
     */
    private void registerManager(String name, CertificateManager manager) throws SignerException {
        CertificateManager existing = managers.get(name.toUpperCase());
        if(existing != null){
            throw new SignerException("There is already a certificate manager store defined for "+name);
        }
        managers.put(name, manager);
    }

    @Override
    public Map<Integer, CertificateManagerRepo> getReliableProperties() {
        // Returns the internal map itself, not a copy, so changes made through it affect later
        // getReliablePropertiesById and bindManager lookups.
        return this.repoProperties;
    }

    @Override
    public CertificateManagerRepo getReliablePropertiesById(int id) {
        return this.repoProperties.get(id);
    }

    private synchronized void loadManagers() throws SignerException {
        // Iteration follows HashMap order, so when two entries collide, which one registers first
        // and which one raises the error is not fixed.
        for(CertificateManagerRepo reliableCertProperties : this.repoProperties.values()){
            CertificateManager manager = createManager(reliableCertProperties);
            // A default entry is registered only under DEFAULT, never under its own name.
            if(reliableCertProperties.isDefault()){
                registerManager(DEFAULT, manager);
            } else {
                registerManager(reliableCertProperties.getName().toUpperCase(), manager);
            }
        }
    }

    @Override
    public CertificateManager getDefaultCertificateManager() {
        // Null when no entry was flagged default and setDefaultCertificateManager was not called.
        return this.managers.get(DEFAULT);
    }

    @Override
    public CertificateManager getAuthenticationCertificateManager() {
        return findManager(AUTHENTICATION);
    }

    @Override
    public CertificateManager getSignatureCertificateManager() {
        return findManager(SIGNATURE);
    }

    @Override
    public CertificateManager getCryptographyCertificateManager() {
        return findManager(CRYPTOGRAPHY);
    }

    @Override
    public CertificateManager getTimeStampAuthorityCertificateManager() {
        return findManager(TIMESTAMP_AUTHORITY);
    }

    @Override
    public CertificateManager getSslContextCertificateManager() {
        return findManager(SSL_CONTEXT);
    }

    /**
     * A null name yields the default. Otherwise the name is upper-cased and, if unmatched, the
     * default is returned as well, e.g. with no SIGNATURE entry the signature getter returns the
     * DEFAULT manager, or null if there is none.
     */
    private CertificateManager findManager(String name){
        CertificateManager certificateManager = null;

        if(name == null){
            certificateManager = getDefaultCertificateManager();
        } else {
            name = name.toUpperCase();
            certificateManager = this.managers.get(name);

            if(certificateManager != null){
                return certificateManager;
            } else {
                return getDefaultCertificateManager();
            }
        }
        return certificateManager;
    }


    /**
     * Always builds and loads a new manager, even if the same id was loaded before, and overwrites
     * the role without the duplicate check of registerManager. The id must be a key of
     * repoProperties, because createManager reads the entry's fields directly.
     */
    private void bindManager(int idCert, String role) throws SignerException {
        this.managers.put(role, createManager(getReliablePropertiesById(idCert)));
    }

    @Override
    public void setDefaultCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, DEFAULT);
    }

    @Override
    public void setAuthenticationCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, AUTHENTICATION);
    }

    @Override
    public void setSignatureCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, SIGNATURE);
    }

    @Override
    public void setCryptographyCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, CRYPTOGRAPHY);
    }

    @Override
    public void setTimeStampAuthorityCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, TIMESTAMP_AUTHORITY);
    }

    @Override
    public void setSslContextCertificateManager(int idCert) throws SignerException {
        bindManager(idCert, SSL_CONTEXT);
    }

    /**
     * createManager.
     * @param pProperties pProperties
     * @return CertificateManager
     * @throws SignerException SignerException
     */
    private static synchronized CertificateManager createManager(CertificateManagerRepo pProperties) throws SignerException {
        if(logger.isTraceEnabled())
            Utilities.printLogMethod(ReliableCertificatesRepositoryService.logger, new Object() {}.getClass().getEnclosingMethod());

        CertificateManager manager = null;
        // The path must exist for every type, including Capi, which does not otherwise use it.
        String strLocal = pProperties.getLocal();
        File file = new File(strLocal);
        if (!file.exists()) {
            throw new SignerException(0, 0, 0, "Error: " +strLocal + " does not exists!");
        }
        String strPassword = pProperties.getPassword();

        try {
            // Type is matched case-insensitively, so "pfx" and "PFX" both select the file manager;
            // any other type falls through to the directory case.
            if (pProperties.getType().equalsIgnoreCase("PFX")) {
                manager = new FileCertificateManager(strLocal);
            } else if (pProperties.getType().equalsIgnoreCase("JKS")) {
                manager = new JKSCertificateManager(strLocal);
            } else if (pProperties.getType().equalsIgnoreCase("Capi")) {
                // This manager is loaded once here with no password and then loaded again below
                // with the configured password, if there is one.
                manager = new MSCAPICertificateManager();
                manager.load(null);
            } else {
                // Verifica se é uma pasta
                if(file.isDirectory()) {
                    manager = new DirectoryCertificateManager(strLocal);
                } else {
                    throw new SignerException(5, 0, 0, "Error: " +strLocal + " is not a directory!");
                }
            }

            // A null password and an empty password both mean loading without a password.
            if (strPassword == null || strPassword.equalsIgnoreCase("")) {
                manager.load(null);
            } else {
                manager.load(strPassword.toCharArray());
            }
        } catch (CertificateManagerException e) {
            ReliableCertificatesRepositoryService.logger.error(e.getMessage(), e);
            throw new SignerException(5, 0, 0, "CertificateManagerException: ", e);
        } catch (KeyStoreException e) {
            ReliableCertificatesRepositoryService.logger.error(e.getMessage(), e);
            throw new SignerException(5, 0, 0, "KeyStoreException: ", e);
        } catch (NoSuchProviderException e) {
            ReliableCertificatesRepositoryService.logger.error(e.getMessage(), e);
            throw new SignerException(5, 0, 0, "NoSuchProviderException: ", e);
        }

        return manager;
    }
}
