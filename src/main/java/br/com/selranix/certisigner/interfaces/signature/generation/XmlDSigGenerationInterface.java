package br.com.selranix.certisigner.interfaces.signature.generation;

import br.com.selranix.certisigner.interfaces.signature.validation.XmlDSigValidationInterface;

/**
 * Define comportamentos de geração de assinaturas XML XmlDSig.
 */
public interface XmlDSigGenerationInterface extends GenerationInterface, XmlDSigValidationInterface {

}
