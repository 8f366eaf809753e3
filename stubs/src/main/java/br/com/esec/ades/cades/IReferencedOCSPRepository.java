// Stand-in for the e-Sec SDK class br.com.esec.ades.cades.IReferencedOCSPRepository (the SDK itself can't be had).
package br.com.esec.ades.cades;

/**
 * Stand-in for the e-Sec SDK's IReferencedOCSPRepository (the SDK itself can't be had): where the OCSP
 * responses that CAdES complete-revocation-references point to would be kept.
 */
public interface IReferencedOCSPRepository {
}
