package br.com.selranix.certisigner.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to manage the application constants. 
 *   
 */
public final class Constants {

    /** Instï¿½ncia do logger desta classe ou de suas sub-classes. */
    private static Logger logger = LoggerFactory.getLogger(Constants.class);

    /**Nome do Bundle default da aplicação*/
    public static final String DEFAULT_APPLICATION_BUNDLE_NAME = "certisigner";

     /** Id Desconhecido */
    public static final int UNKNOWN_ID = 9999;    

    /** Encoding padrï¿½o utilizado por esse projeto.*/
    public static final String CHAR_ENCODING = "UTF-8";

    /** Contï¿½m o link que direciona para o repositï¿½rio do governo.*/
    public static final String LPA_REPOSITORY_URL = "http://www.iti.gov.br/index.php/icp-brasil/repositorio/144-icp-brasil/repositorio/3974-artefatos-de-assinatura-digital";

    /** Extensï¿½o padrï¿½o para as criptografias. */
    public static final String FILE_EXTENSION_CRIPTOGRAPHY = ".p7c";

    /** Extensï¿½o padrï¿½o para as descriptografias. */
    public static final String FILE_EXTENSION_CRIPTOGRAPHY_DECRIPT = ".dat";

    /** Algoritmo de Hash SHA1. */ 
    public static final String ALGORITHM_SHA1 = "SHA1";

    /**
     * Registra a criação da instância no log de trace.
     */
    public Constants() {
        // Nothing reflective runs unless trace logging is enabled.
        if (logger.isTraceEnabled()) { 
            // The anonymous class exists only to reach this constructor's parameter types through
            // reflection. Any exception there is swallowed, so tracing can never stop the instance
            // from being created.
            try { Utilities.printLogConstructor(logger, new Object() { }.getClass().getEnclosingConstructor().getParameterTypes()); } catch (Exception e) {}
        }
    }
}
