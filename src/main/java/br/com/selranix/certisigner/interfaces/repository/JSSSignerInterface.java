package br.com.selranix.certisigner.interfaces.repository;

/**
 * Realiza assinaturas utilizando um hardware baseado em JSS.
 */
public interface JSSSignerInterface extends HardwareRepositoryInterface {

}
