/*
 * Adapts enveloped XmlDSig signing and checking of tax documents to the Signature hierarchy by
 * handing each call to a newly built generation or validation service.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

/**
 * Enveloped XmlDSig signature of tax documents.
 */
public class TaxDocument extends XmlDSig {
	/**
	 * Default constructor
	 */
	TaxDocument()	 {
		// Every instance is marked ENVELOPED, so the signature is written inside the signed XML
		// itself.
		super("Tax Document XmlDSig Signature", "Assinatura de Nota Fiscal XmlDSig", SignatureLocation.ENVELOPED);
	}

	@Override
	public ResultSignatureGeneration signDocument(Certificate cert,
			String documentLocation, String storeTheEnvelopeLocation)
			throws SignerException {
		// The certificate supplies both the repository that holds its private key and the X509
		// certificate embedded in KeyInfo.
		return new TaxDocumentGenerationService(cert.getRepositoryInterface()).signDocument(documentLocation, storeTheEnvelopeLocation, cert.getCertificate());
	}

 	@Override
	public ResultSignatureValidation verifySignature(String signedDocument)
			throws SignerException {
		// Verification needs no signer certificate, so the repository comes from the factory's
		// fixed type instead.
		return new TaxDocumentValidationService(RepositoryServiceFactory
				.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO))
				.verifySignature(signedDocument);
	}

	@Override
	public ResultSignatureValidation verifySignature(byte[] signedDocument)
			throws SignerException {
		return new TaxDocumentValidationService(RepositoryServiceFactory
				.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO))
				.verifySignature(signedDocument);
	}
}
