package br.com.selranix.certisigner.interfaces.repository;

/**
 * Interface para definições gerais repositórios de certificados baseados em arquivos com extensão <code>CER</code>.
 */
public interface CerFileCertificateSignerInterface extends FileCertificateSignerInterface {

}
