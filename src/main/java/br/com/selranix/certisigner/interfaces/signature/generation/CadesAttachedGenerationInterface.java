package br.com.selranix.certisigner.interfaces.signature.generation;

/**
 * Define comportamentos de geração de assinaturas unicamente  Cryptographic Message Syntax Advanced Electronic Signatures attached data.
 */
public interface CadesAttachedGenerationInterface extends CadesGenerationInterface {

}
