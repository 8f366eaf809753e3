package br.com.selranix.certisigner.interfaces.signature.generation;

/**
 * Define comportamentos de geração de assinaturas.
 */
public interface GenerationInterface {

}
