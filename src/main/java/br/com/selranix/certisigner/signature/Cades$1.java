package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

final class Cades$1 {
	// Tries each validator in turn until one accepts the signature
	public static ResultSignatureValidation verifySignature(String signaturePath) throws SignerException {
		try {
			return new CertificateManagerVerifier().verify(signaturePath,
					RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
							.getSignatureCertificateManager());
		} catch (SignerException e) {
			try {
				return new StandaloneSignatureVerifier().verifySignature(signaturePath);
			} catch (SignerException ignored) {
			} catch (Exception ex) {
				new SignerException(ex);
			}
			try {
				return new ParameterizedSignatureVerifier().verify(signaturePath, null);
			} catch (SignerException ignored) {
			} catch (Exception ex) {
				new SignerException(ex);
			}
			try {
				return new TaxDocumentValidationService(
						RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO))
								.verifySignature(signaturePath);
			} catch (SignerException taxError) {
				try {
					return new LastResortSignatureVerifier().verify(signaturePath);
				} catch (SignerException lastError) {
					throw lastError;
				}
			}
		}
	}

	public static ResultSignatureValidation verifySignature(byte[] signature) throws SignerException {
		try {
			return new CertificateManagerVerifier().verify(signature,
					RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
							.getSignatureCertificateManager());
		} catch (SignerException e) {
			try {
				return new StandaloneSignatureVerifier().verifySignature(signature);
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
					return new ParameterizedSignatureVerifier().verify(signature, null);
				} catch (SignerException parameterizedError) {
					try {
						return new LastResortSignatureVerifier().verify(signature);
					} catch (SignerException lastError) {
						throw lastError;
					}
				}
			}
		}
	}

	public static ResultSignatureValidation verifyDetachedSignature(String contentPath, String signaturePath)
			throws SignerException {
		try {
			return verifySignature(signaturePath);
		} catch (SignerException e) {
			try {
				return new CertificateManagerVerifier().verify(signaturePath, contentPath,
						RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
								.getSignatureCertificateManager());
			} catch (SignerException detachedError) {
				throw detachedError;
			}
		}
	}

	public static ResultSignatureValidation verifyDetachedSignature(byte[] content, byte[] signature)
			throws SignerException {
		try {
			return verifySignature(signature);
		} catch (SignerException e) {
			try {
				return new CertificateManagerVerifier().verify(signature, content,
						RepositoryServiceFactory.getReliableCertificatesRepositoryInstance()
								.getSignatureCertificateManager());
			} catch (SignerException detachedError) {
				throw detachedError;
			}
		}
	}
}
