// Stand-in for the e-Sec SDK class br.com.esec.ProviderConfigurationInterface (the SDK itself can't be had).
package br.com.esec;

/**
 * The
 * type of a configuration that says which JCA providers a CMS message uses.
 */
public interface ProviderConfigurationInterface {
}
