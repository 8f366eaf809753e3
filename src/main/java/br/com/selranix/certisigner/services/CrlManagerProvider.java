package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.crl.CRLManagerInterface;
import br.com.esec.sdk.crl.FileCRLRepository;
import br.com.esec.sdk.crl.OfflineCRLManager;
import br.com.esec.sdk.crl.exceptions.CRLRepositoryException;

import java.io.File;

/** 
 * Classe que define uma interface para acesso às CRLs.
 */
final class CrlManagerProvider{
    // Singleton
    private static CrlManagerProvider instance = null;

    // CRL Direct Access layer Facade
    private CRLManagerInterface crlManager = null;

    /**
     * Only getInstance creates the instance.
     */
    private CrlManagerProvider(){
        // construtor privado para viabilizar singleton
    }

    /**
     * Retorna a única instância de CrlManagerProvider disponível.
     * 
     * @return instância única, criada na primeira chamada
     * @throws CRLRepositoryException
     * @throws SignerException
     */
    static CrlManagerProvider getInstance() throws CRLRepositoryException, SignerException {
        // Lazy creation with no synchronization, so two threads calling concurrently can each
        // build a manager. The offline/online mode is fixed at first use.
        if (instance == null) {
            CrlManagerProvider created = new CrlManagerProvider();

            // Obtém o caminho do cache de CRLs.
            String crlCachePath = GeneralConfiguration.getInstance().getPathToCrlCache();

            // Caso o diretório de cache não exista, criá-lo.
            File cacheDir = new File(crlCachePath);
            // The result of mkdirs is not checked; a directory that cannot be created shows up
            // later as a repository error.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Se ativado modo de operação offline.
            if (GeneralConfiguration.getInstance().isOfflineMode()) {
                // Utiliza repositório de CRLs offline.
                created.crlManager = new OfflineCRLManager(new FileCRLRepository(crlCachePath));
            }else{
                // Utiliza gerenciador de CRLs padrão.
                created.crlManager = new CRLManager(new FileCRLRepository(crlCachePath));
            }
            instance = created;
        }

        return instance;
    }

    /**
     * Retorna o gerenciador de CRLs desta instância.
     * 
     * @return gerenciador de CRLs
     */
    final CRLManagerInterface getCrlManager() {
        return this.crlManager;
    }
}
