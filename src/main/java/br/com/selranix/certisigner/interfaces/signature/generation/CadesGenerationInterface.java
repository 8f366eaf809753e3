package br.com.selranix.certisigner.interfaces.signature.generation;

/**
 * Define comportamentos de geração de assinaturas Cryptographic Message Syntax Advanced Electronic Signatures.
 */
public interface CadesGenerationInterface extends CmsGenerationInterface {

}
