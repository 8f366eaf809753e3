package br.com.selranix.certisigner.interfaces.signature.generation;

/**
 * Define comportamentos de geração de assinaturas  Cryptographic Message Syntax Advanced Electronic Signatures detached data.
 */
public interface CadesDetachedGenerationInterface extends CadesGenerationInterface, CmsDetachedGenerationInterface {

}
