/*
 * Validates a signature, given as a file path or as bytes, by trying several signature formats in
 * a fixed order and returning the first ResultSignatureValidation that succeeds. The one-argument
 * overloads try attached formats one after another. The two-argument overloads run that chain
 * first, and only then retry the signature as detached CMS over separate content. CMS checks use
 * the signature certificate manager of the reliable certificates repository, while the tax
 * document check uses the certificate repository instance.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

final class CadesVerifier {
	// Tries each validator in turn until one accepts the signature
	public static ResultSignatureValidation verifyAnySignature(String signaturePath) throws SignerException {
		// Attached CMS is tried first; a SignerException from it sends control on to the other
		// formats rather than to the caller.
		try {
			return new CmsSignatureValidator().validateAttachedFile(signaturePath,
					RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
							.getSignatureCertificateManager());
		} catch (SignerException e) {
			try {
				return new XmlDSigValidation().verifySignature(signaturePath);
			} catch (SignerException ignored) {
			} catch (Exception ex) {
				new SignerException(ex);
			}
			try {
				return new XadesSignatureValidator().validateFile(signaturePath, null);
			} catch (SignerException ignored) {
			} catch (Exception ex) {
				new SignerException(ex);
			}
			// The generic SignatureValidator runs only if the tax document check fails, and its
			// SignerException is the one the caller receives.
			try {
				return new TaxDocumentValidationService(
						RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO))
								.verifySignature(signaturePath);
			} catch (SignerException taxError) {
				try {
					return new SignatureValidator().validateFile(signaturePath);
				} catch (SignerException lastError) {
					throw lastError;
				}
			}
		}
	}

	/**
	 * The byte overload tries formats in a different order from the path overload: tax document
	 * validation runs before XAdES here, so a signature that both accept is reported by the tax
	 * service.
	 */
	public static ResultSignatureValidation verifyAnySignature(byte[] signature) throws SignerException {
		try {
			return new CmsSignatureValidator().validateAttachedBytes(signature,
					RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
							.getSignatureCertificateManager());
		} catch (SignerException e) {
			try {
				return new XmlDSigValidation().verifySignature(signature);
			} catch (SignerException ignored) {
			} catch (Exception ex) {
				new SignerException(ex);
			}
			try {
				return new TaxDocumentValidationService(
						RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO))
								.verifySignature(signature);
			} catch (SignerException taxError) {
				try {
					return new XadesSignatureValidator().validateBytes(signature, null);
				} catch (SignerException parameterizedError) {
					try {
						return new SignatureValidator().validateBytes(signature);
					} catch (SignerException lastError) {
						throw lastError;
					}
				}
			}
		}
	}

	/**
	 * Every attached format is tried first; only when the whole chain fails is the signature file
	 * checked as detached CMS over contentPath.
	 */
	public static ResultSignatureValidation verifyAnySignature(String signaturePath, String contentPath)
			throws SignerException {
		try {
			return verifyAnySignature(signaturePath);
		} catch (SignerException e) {
			try {
				// The detached attempt's error replaces the attached chain's error, so the caller
				// never sees why the attached formats rejected the file.
				return new CmsSignatureValidator().validateFile(signaturePath, contentPath,
						RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
								.getSignatureCertificateManager());
			} catch (SignerException detachedError) {
				throw detachedError;
			}
		}
	}

	/**
	 * Byte counterpart of the detached overload: content is used only after the byte chain rejects
	 * the signature, and the detached CMS error is what propagates.
	 */
	public static ResultSignatureValidation verifyAnySignature(byte[] signature, byte[] content)
			throws SignerException {
		try {
			return verifyAnySignature(signature);
		} catch (SignerException e) {
			try {
				return new CmsSignatureValidator().validateBytesWithOriginal(signature, content,
						RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
								.getSignatureCertificateManager());
			} catch (SignerException detachedError) {
				throw detachedError;
			}
		}
	}
}
