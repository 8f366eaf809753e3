package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informações retornadas sobre um certificado de um reposit????rio
 * 
 */
public final class Certificate implements Serializable {
    //--------------------
    // - Constantes
    //--------------------
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -8224338956291622423L;
    
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(Certificate.class);

    //--------------------
    // - Atributos
    //--------------------
    /**
     * Reposit????rio onde o certificado foi obtido
     */
    private RepositoryInterface repositoryInterface = null;

    /**
     * Certificado
     */
    private X509Certificate certificate = null;

    //--------------------
    // - M????todos Construtores
    //--------------------
    /**
     * Construtor
     * 
     * @param repositoryInterface
     *            Reposit????rio ao qual o certificado pertence
     * @param certificate
     *            Certificado
     */
    Certificate(RepositoryInterface repositoryInterface, X509Certificate certificate) {
        
        // The anonymous class is built only when trace logging is on; its enclosing constructor
        // supplies this constructor's parameter types for the log line. Any failure while logging
        // is dropped, so construction always continues.
        if (logger.isTraceEnabled()) {
            try {
                // Classe anônima usada para obter o construtor corrente
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        
        // Both values are stored as given, with no null check; the repository is the one the
        // certificate was read from.
        this.repositoryInterface = repositoryInterface;
        this.certificate = certificate;
    }
    
    //--------------------
    // - M????todos personalizados
    //--------------------
    /**
     * Obt????m o reposit????rio ao qual o certificado pertence
     * 
     * @return Reposit????rio
     */
    public final RepositoryInterface getRepositoryInterface() {
        return repositoryInterface;
    }

    /**
     * Obt????m o certificado
     * 
     * @return Certificado
     */
    public final X509Certificate getCertificate() {
        return certificate;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // Reads the serial number and subject straight from the certificate, so the certificate
        // must be non-null here.
        return "SN:" + this.certificate.getSerialNumber() + " - " + this.certificate.getSubjectX500Principal();
    }

}
