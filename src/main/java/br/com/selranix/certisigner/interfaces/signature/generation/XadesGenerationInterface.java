package br.com.selranix.certisigner.interfaces.signature.generation;

/**
 * Define comportamentos de geração de assinaturas XML Advanced Electronic Signatures.
 */
public interface XadesGenerationInterface extends XmlDSigGenerationInterface {

}
