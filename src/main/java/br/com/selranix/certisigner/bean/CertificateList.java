package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lista de certificados de um reposit????rio
 *
 */
public final class CertificateList {
    //--------------------
    // - Constantes
    //--------------------
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(CertificateList.class);
    
    //--------------------
    // - Atributos
    //--------------------
    /**
     * Reposit????rio ao qual a lista se refere
     */
    private RepositoryInterface repositoryInterface = null;

    /**
     * Lista de certificados
     */
    private List<Certificate> certificates = null;

    //--------------------
    // - M????todos Construtores
    //--------------------
    /**
     * Construtor
     * 
     * @param repositoryInterface
     *            Reposit????rio ao qual a lista se refere
     * @param certificates
     *            Lista de certificados
     */
    public CertificateList(RepositoryInterface repositoryInterface, Collection<? extends X509Certificate> certificates) {
        
        // The anonymous class is built only at trace level and yields this constructor's parameter
        // types; any failure while logging is ignored.
        if (logger.isTraceEnabled()) {
            try {
                // Classe anônima usada para obter o construtor corrente
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        
        this.repositoryInterface = repositoryInterface;
        // Each X509Certificate is wrapped with this list's repository, keeping the collection's
        // iteration order. The collection must be non-null since its size is read first; an empty
        // one gives an empty list.
        this.certificates = new ArrayList<Certificate>(certificates.size());
        for (X509Certificate certificate : certificates) {
            this.certificates.add(new Certificate(this.repositoryInterface, certificate));
        }

    }

    //--------------------
    // - M????todos personalizados
    //--------------------
    /**
     * Retorna o reposit????rio
     * 
     * @return Reposit????rio ao qual pertence a lista de certificados
     */
    public final RepositoryInterface getRepositoryInterface() {
        return this.repositoryInterface;
    }

    /**
     * Retorna o certificado informado
     * 
     * @param position
     *            Posi????o do certificado no reposit????rio
     * @return Certificado
     */
    public final X509Certificate getX509Certificate(final int position) {
        
        if (logger.isTraceEnabled()) {
            // Classe anônima usada para obter o método corrente
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }
        
        // The position follows the order of the collection given to the constructor. An
        // out-of-range position throws IndexOutOfBoundsException from the list.
        return this.certificates.get(position).getCertificate();
    }

    /**
     * Retorna o certificado informado
     * 
     * @param position
     *            Posi????o do certificado no reposit????rio
     * @return Certificado
     */
    public final Certificate getCertificate(final int position) {
        return this.certificates.get(position);
    }

    /**
     * Retorna a lista de certificados para iterar
     * 
     * @return certificates
     */
    public final Iterable<Certificate> getCertificates() {
        // The backing list itself is returned, so removing through its iterator changes this list.
        return this.certificates;
    }

    /**
     * Lista os certificados existentes no reposit????rio
     * 
     * @return Relat????rio resumido de certificados
     */
    public final String[] listCertificates() {
        
        if (logger.isTraceEnabled()) {
            // Classe anônima usada para obter o método corrente
            Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod());
        }
        
        List<String> l = new ArrayList<String>();
        int pos = 0;

        // Each entry is prefixed with its index, which is the position accepted by getCertificate,
        // for example "0 - SN:5 - CN=Test".
        for (Certificate certificate : this.certificates) {
            l.add(pos++ + " - " + certificate.toString());
        }
        
        // The array is sized exactly, so toArray fills and returns this same array instead of
        // allocating another.
        return l.toArray(new String[l.size()]);
    }

    /**
     * Retorna a te tamanho da lista de certificados
     * 
     * @return tamanho da lista
     */
    public final int size() {
        return this.certificates.size();
    }

    /**
     * Informa se a lista de certificados est???a vazia
     * 
     * @return true, se est???a vazia
     */
    public final boolean isEmpty() {
        return this.certificates.isEmpty();
    }
}
