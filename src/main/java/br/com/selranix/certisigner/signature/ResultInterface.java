/*
 * Common read side of results: validity, error, both file paths, JSON form.
 */
package br.com.selranix.certisigner.signature;

public interface ResultInterface {

    boolean isValid();
    ErrorMessageInterface getError();
    String getOriginalFilePath();
    String getProcessedFilePath();
    String toJson();
}
