package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe abstrata para operações do resultado de uma assinatura.
 */
abstract class AbstractResult implements ResultInterface {

    private static Logger logger = LoggerFactory.getLogger(AbstractResult.class);

    /**
     * Starts true, so a result nobody updates reads as valid.
     */
    protected boolean valid = true;

    protected ErrorMessageInterface error;

    protected String originalFilePath;

    protected String processedFilePath;

    /**
     * Construtor
     */
    AbstractResult() {
        if (logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Indica se o resultado de assinatura eh valido.
     *
     * @return boolean
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Package-private so only code in this package can change the outcome, while callers just read
     * it.
     */
    final void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Recupera a mensagem de error.
     *
     * @return ErrorMessageInterface
     */
    public ErrorMessageInterface getError() {
        return this.error;
    }

    void setError(ErrorMessage error) {
        this.error = error;
    }

    /**
     * Recupera o caminho do arquivo original.
     *
     * @return String
     */
    public String getOriginalFilePath(){
        return this.originalFilePath;
    }

    final void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    /**
     * Recupera o caminho do arquivo processado.
     *
     * @return String
     */
    public String getProcessedFilePath(){
        return this.processedFilePath;
    }

    final void setProcessedFilePath(String processedFilePath) {
        this.processedFilePath = processedFilePath;
    }

    /**
     * Recupera as informacoes do resultado (mesmo texto de toString).
     *
     * @return String
     */
    public String toJson() {
        return this.toString();
    }
}
