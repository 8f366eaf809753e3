package br.com.selranix.certisigner.interfaces.repository;

/**
 * Realiza assinaturas utilizando tokens Hardware Security Modules (HSM).
 */
public interface HSMSignerInterface extends HardwareRepositoryInterface {

}
