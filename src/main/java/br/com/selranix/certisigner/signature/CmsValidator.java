package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.CertificateParser;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.validation.CmsValidationInterface;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.services.ResultCertificateValidation;
import br.com.selranix.certisigner.util.BundleHelper;
import br.com.selranix.certisigner.util.Constants;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.util.ByteArrayWrapper;
import br.com.esec.SignedMessageCMSInterface;
import br.com.esec.SignerInformationInterface;
import br.com.esec.asn1.ByteArrayByteSource;
import br.com.esec.asn1.ByteSource;
import br.com.esec.asn1.ByteSourceException;
import br.com.esec.asn1.EncodingException;
import br.com.esec.asn1.FileByteSource;
import br.com.esec.j128.J128;
import br.com.esec.pkcs.pkcs7.PKCS7Message;
import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.pkcs.pkcs7.SignerInformation;
import br.com.esec.pkix.cms.CMSSignerInformation;
import br.com.esec.pkix.etsi.ETSISignaturePolicyAttribute;
import br.com.esec.pkix.x509.AttributeList;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implemwnta a interface CMSValidationInterface utilizando a biblioteca J128
 */
class CmsValidator extends SignatureProcessor implements CmsValidationInterface {

	/** Logger SLF4J */
	private static Logger logger = LoggerFactory.getLogger(CmsValidator.class);

	protected ResultSignatureValidation result = null;

	/**
	 * SignedMessage
	 */
	CmsValidator(final SignedMessageCMSInterface signedMessage) throws SignerException {
		if (logger.isTraceEnabled()) {
			try {
				// The anonymous subclass is only a handle for reflection to find this
				// constructor's parameter types; any failure is swallowed so tracing can never
				// stop construction.
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}
		// This constructor does not register the J128 provider, unlike the no-argument one, so the
		// caller must ensure it is already installed.
		this.signedMessage = signedMessage;
		this.result = new ResultSignatureValidation();
	}

	public ResultSignatureValidation validateFile(final String fileToProcess,
		final String originalFile, final CertificateManager certificateManager)
		throws SignerException {
		/* Valida arquivo direto do sistema de arquivos */
		return validateFileWithSignature(fileToProcess, originalFile, certificateManager, null);
	}

	/**
	 * Representa o construtor da classe.
	 * 
	 */
	CmsValidator() throws SignerException {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {
			}
		}
		// Registers J128 once per JVM; the null check keeps repeated construction from adding the
		// provider again.
		if (Security.getProvider("J128") == null) {
			Security.addProvider(new J128());
		}
		this.result = new ResultSignatureValidation();
	}

	/**
	 * Valida uma assinatura digital de um documento localizado no filesystem e
	 * uma assinatura digital também em um arquivo.
	 * 
	 * @param assinatura
	 *            caminho, no filesystem, absoluto do documento (assinatura)
	 * @param original
	 *            caminho, no filesystem, absoluto do documento (original)
	 * @param as
	 *            Armazena os certificados e suas cadeias para validação da
	 *            assinatura
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram a assinatura/original.
	 * @throws SignerException
	 *             caso ocorra algum erro
	 */
	public final ResultSignatureValidation validateFileWithSignature(
		final String assinatura,
		final String original,
		final CertificateManager as, final byte[] signature)
		throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		FileByteSource fbsDocument = null;
		this.result.setOriginalFilePath(original);
		this.result.setProcessedFilePath(assinatura);
		// With neither an original path nor signature bytes, the file is treated as attached and
		// all validation goes through validateAttachedFile.
		if ((original == null) && (signature == null)) {
			return validateAttachedFile(assinatura, as);
		}
		File assinaturaFile;
		/*
		 * Aberto o arquivo da assinatura para passar para o J128.
		 */
		if (!(assinaturaFile = new File(assinatura)).exists()) {
			throw new SignerException(0, 0, 0, "Document to verify does not exist: "
				+ assinatura);
		}
		// The sources are closed only on normal return; if validation throws, the open
		// FileByteSource is not closed here.
		fbsDocument = new FileByteSource(assinaturaFile);
		if (signature == null) {
			/*
			 * Abre o arquivo original para passar para o J128.
			 */
			File originalFile;
			if (!(originalFile = new File(original)).exists()) {
				throw new SignerException(0, 0, 0, "Original Document does not exist: "
					+ original);
			}
			FileByteSource fbsOriginalDocument = new FileByteSource(
				originalFile);

			// The result is replaced by the one built by validation, so the file paths set just
			// above survive only because validateSources keeps filling the same object.
			this.result = validateSources(fbsDocument,
				fbsOriginalDocument, as);

			fbsDocument.close();
			fbsOriginalDocument.close();
		} else {
			/*
			 * Valida o documento original com a assinatura passada
			 */
			this.result = validateSourcesWithSignature(fbsDocument, null, as,
				signature);
			fbsDocument.close();
		}
		return this.result;
	}

	/**
	 * Valida um documento no qual a assinatura digital está "atached".
	 * 
	 * @param bytesToVerify
	 *            bytes da assinatura digital
	 * @param original
	 *            bytes do original
	 * @param as
	 *            Armazena os certificados e o repositório que será usado
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             caso ocorra algum erro na validação
	 */
	public ResultSignatureValidation validateBytesWithSource(
		final byte[] bytesToVerify,
		final FileByteSource original,
		final CertificateManager as)
		throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		if (original == null) {
			/* Valida documeto direto da memória */
			return this.validateAttachedBytes(bytesToVerify, as);
		} else {
			// Wraps the in-memory signature so both branches reach validateSources through
			// ByteSource; the caller keeps ownership of original and it is not closed here.
			return this.validateSources(new ByteArrayByteSource(
				bytesToVerify), original, as);
		}
	}

	public ResultSignatureValidation validateBytesWithOriginal(final byte[] sig, final byte[] orig,
		final CertificateManager certificateManager)
		throws SignerException {
		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// A null original means the signature is attached and carries its own content.
		if (orig == null) {
			/* Valida documeto direto da memória */
			return this.validateAttachedBytes(sig, certificateManager);
		}
		return this.validateSources(new ByteArrayByteSource(sig),
			new ByteArrayByteSource(orig), certificateManager);
	}

	/**
	 * Valida as assinaturas digitais contidas no sourceToVerify. Se a assinatura
	 * for detached então usa o original para validação, caso contrário o proprio
	 * sourceToVerify é utilizado para validação.
	 * 
	 * @param sourceToVerify
	 *            ByteSource com o docuemnto que contém a assinatura digital
	 * @param originalSource
	 *            ByteSource com o documento original (assinatura detached)
	 * @param certificateManager
	 *            Gerenciador de certificados
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             Erro ao validar as assinaturas digitais
	 */
	public ResultSignatureValidation validateSources(final ByteSource sourceToVerify,
		final ByteSource originalSource, final CertificateManager certificateManager)
		throws SignerException {
		return this.validateSourcesWithSignature(sourceToVerify,
			originalSource, certificateManager, null);
	}

	/**
	 * Valida as assinaturas digitais contidas no sourceToVerify. Se a assinatura
	 * for detached então usa o original para validação, caso contrário o proprio
	 * sourceToVerify é utilizado para validação.
	 * 
	 * @param sourceToVerify
	 *            ByteSource com o docuemnto que contém a assinatura digital
	 * @param originalSource
	 *            ByteSource com o documento original (assinatura detached)
	 * 
	 * @param certificateManager
	 *            Gerenciador de certificados
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             Erro ao validar as assinaturas digitais
	 */
	public ResultSignatureValidation validateSourcesWithSignature(
		final ByteSource sourceToVerify,
		final ByteSource originalSource,
		final CertificateManager certificateManager,
		final byte[] signature) throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		try {
			// Without signature bytes the source is parsed as a whole PKCS#7 message; with them,
			// the source is the content and the bytes are the signature.
			if (signature == null) {

				this.signedMessage = (PKCS7SignedMessage) PKCS7Message
					.getInstance(sourceToVerify);

				if (this.signedMessage.isDetachedSignature()) {
					this.result
						.setSignatureLocation(SignatureLocation.DETACHED);
					// A detached message with no original cannot be verified, so it fails fast
					// instead of reporting every signer as invalid.
					if (originalSource == null) {
						throw new SignerException(0, 0, 0,
							"The signed document is detached. Please, use specific method who pass the original document to validate it");

					} else {
						/* Valida a sigantaura com o documento original */
						this.result = this.validateAttachedSource(
							originalSource, certificateManager);
					}
				} else {
					// Attached messages already hold their content, so null is passed and no
					// detached content is set.
					this.result.setSignatureLocation(SignatureLocation.ATTACHED);
					/* A valdiação de uma sigantaura attached é feita igual a validação de uma detached */
					this.result = this.validateAttachedSource(null,
						certificateManager);
				}

			} else {
				this.signedMessage = (PKCS7SignedMessage) PKCS7Message
					.getInstance(sourceToVerify,
						new ByteArrayWrapper(signature));
				this.result.setSignatureLocation(SignatureLocation.DETACHED);
				/* A valdiação de uma sigantaura attached é feita igual a validação de uma detached */
				this.result = validateAttachedSource(null, certificateManager);
			}
		} catch (final Exception ex) {
			// Every failure, including the detached-without-original case above, is rewrapped as
			// SignerException with code 0 and the original cause kept.
			throw new SignerException(0, 0, 0, ex.getLocalizedMessage(), ex);
		}

		return this.result;
	}

	/**
	 * Valida um arquivo que possui a assinatura e o proprio conteúdo no mesmo
	 * documento.
	 * 
	 * @param fileName
	 *            caminho, no filesystem, absoluto do documento assinado
	 * @param as
	 *            Armazena os certificados e o repositório que será usado
	 *            para validação
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             caso ocorra algum problema relacionado ao arquivo
	 *             (inexistência, corrupção, etc)
	 */
	public final ResultSignatureValidation validateAttachedFile(
		final String fileName, final CertificateManager as)
		throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		/*
		 * Aberto o arquivo para passar para o J128.
		 */
		File f;
		if (!(f = new File(fileName)).exists()) {
			throw new SignerException(0, 0, 0, "Document to verify does not exist: "
				+ fileName);
		}
		FileByteSource fbs = new FileByteSource(f);
		// Local result shadows the field; the returned object is still the field, as
		// validateSources returns this.result.
		ResultSignatureValidation result = this.validateSources(fbs, null, as);
		fbs.close();

		return result;
	}

	/**
	 * Valida um documento no qual a assinatura digital está "atached"
	 * 
	 * @param bytesToVerify
	 *            bytes da assinatura digital
	 * @param as
	 *            Armazena os certificados e suas cadeias para validacao da
	 *            assinatura
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             caso ocorra algum erro na validação
	 */
	public final ResultSignatureValidation validateAttachedBytes(
		final byte[] bytesToVerify, final CertificateManager as)
		throws SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		return this.validateSources(new ByteArrayByteSource(bytesToVerify),
			null, as);
	}

	/**
	 * Valida um documento no qual a assinatura digital está "attached".
	 * Recupera todos os signatários da assinatua e depois valida o
	 * certificado + validação da assinatura digital
	 * 
	 * @param originalDocument
	 *            documento original (assinatura detached) ou null
	 * @param as
	 *            Armazena os certificados e o repositório que será usado
	 * @return ResultadoValidacaoAssinatura com dados dos signatários que
	 *         assinaram o documento
	 * @throws SignerException
	 *             caso ocorra algum erro na validação
	 */
	protected ResultSignatureValidation validateAttachedSource(
		final ByteSource originalDocument,
		final CertificateManager as)
		throws ByteSourceException, EncodingException, IOException,
		GeneralSecurityException, ByteSourceException, EncodingException,
		IOException, GeneralSecurityException, SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		// Each SignerInformation adds one detail to the result, so a message with N signers yields
		// N details, and an empty signer list yields none.
		final int nSigns = this.signedMessage.getSignerInformation().size();
		for (int i = 0; i < nSigns; i++) {
			X509CertificateImpl cert = null;
			final SignerInformation sInfo = (SignerInformation) this.signedMessage.getSignerInformation(i);
			/* Busca o certificado dentro da assinatura */
			cert = findSignerCertificate(sInfo.getSerialNumber(),
				(X509Principal) sInfo.getIssuer(), this.signedMessage);
			final DetailSignatureValidation detalheValidacaoAssinatura = new DetailSignatureValidation();
			// Starts as valid and is only ever cleared by a failing step below, so a signer stays
			// valid only if certificate lookup, certificate validation and signature check all
			// pass.
			detalheValidacaoAssinatura.setValid(true);

			if (cert != null) {
				fillSignatureInfo(sInfo, detalheValidacaoAssinatura);
				try {
					logger.debug("Signatario({})", i);
					logger.debug("   Nome: "
						+ cert.getSubject().getFirst(X509Principal.COMMON_NAME));
					// Detached content is set before verifying each signer; the same original is
					// reused for every signer in the loop.
					if (originalDocument != null) {
						/*
						 * Seta o conteudo do documento para verificação da
						 * assinatura
						 */
						this.signedMessage.setDetachedContent(originalDocument);
					}

					// The repository is created lazily on first use and then reused for all later
					// signers and calls on this instance.
					if (this.repositoryInterface == null) {
						this.repositoryInterface = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
					}

					final ResultCertificateValidation rcv = this.repositoryInterface.validateCertificate(cert, as);
					detalheValidacaoAssinatura.setSignerCertificate(rcv.getCertificateInformation(), rcv);

					// Only the first error description is recorded, and a failing certificate does
					// not skip the signature check, so one detail can carry two errors.
					if (!rcv.isOk()) {
						detalheValidacaoAssinatura.addErrorMessage(new ErrorMessage(
							BundleHelper.getInstance()
								.getId("mId.certisigner.validation.signer.certificate.not.valid"),
							rcv.getErrorDescription()[0]));
						detalheValidacaoAssinatura.setValid(false);
						logger.debug("Certificado do assinante inválido: "
							+ rcv.getErrorDescription()[0]);
					} else {
						logger.debug("Certificado do assinante está válido");
					}
					/* Validação da assinatura */
					try {
						// Any exception from verification is reported as an invalid signature with
						// code 9999, losing the underlying message.
						this.signedMessage.verifySignature(sInfo, cert.getPublicKey());
					} catch (final Exception e) {
						detalheValidacaoAssinatura.addErrorMessage(new ErrorMessage(
							Integer.valueOf(Constants.UNKNOWN_ID),
							"Assinatura digital inválida"));
						detalheValidacaoAssinatura.setValid(false);
						logger.debug("Assinatura digital inválida");
					}

				} catch (final Exception e) {
					detalheValidacaoAssinatura
						.addErrorMessage(new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID),
							"Erro validando assinatura digital: "
								+ e.getMessage()));
					detalheValidacaoAssinatura.setValid(false);
					logger.debug("Erro validando assinatura digital: "
						+ e.getMessage());
				}
			} else {
				detalheValidacaoAssinatura
					.addErrorMessage(new ErrorMessage(
						BundleHelper.getInstance()
							.getId("mId.certisigner.validation.signer.certificate.not.found"),
						BundleHelper.getInstance()
							.getText("msg.certisigner.validation.signer.certificate.not.found")));
				detalheValidacaoAssinatura.setValid(false);
			}
			this.result.addDetail(detalheValidacaoAssinatura);
		}
		return this.result;
	}

	/**
	 * Valida uma assinatura de um determinado documento, seta as informacoes para
	 * o resultado da validacao da assinatura a ser devolvida
	 * 
	 * @param signerInfo
	 *            Assinatura criptografica com as informacoes do certificado
	 *            utilizado para assinar
	 * @param originalDocument
	 *            Documento original [no caso de assinatura detached]
	 * @param sm
	 *            Mensagem assinada onde o certificado do signatário é buscado
	 * @param certificateManager
	 *            Gerenciador de certificados
	 * @return ResultadoValidacaoAssinatura
	 */
	@Override
	public ResultSignatureValidation validateSignature(final SignerInformationInterface signerInfo,
		final FileByteSource originalDocument, final SignedMessageCMSInterface sm,
		final CertificateManager certificateManager) throws GeneralSecurityException,
		SignerException {

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		/* Buscando o certificado dentro da assinatura */
		X509CertificateImpl cert = findSignerCertificate(
			signerInfo.getSerialNumber(),
			(X509Principal) signerInfo.getIssuer(), sm);

		final DetailSignatureValidation detalheValidacaoAssinatura
			= new DetailSignatureValidation();

		// Unlike validateAttachedSource, valid is set true only after verification succeeds, so a
		// missing certificate or any exception leaves the detail at its default false.
		if (cert != null) {
			fillSignatureInfo(signerInfo, detalheValidacaoAssinatura);
			try {
				detalheValidacaoAssinatura
					.setSignerCertificate(CertificateParser.parseCertificate(cert));
				logger.debug("   Nome: "
					+ cert.getSubject()
						.getFirst(X509Principal.COMMON_NAME));

				if (this.repositoryInterface == null) {
					this.repositoryInterface = RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO);
				}
				final ResultCertificateValidation rcv = this.repositoryInterface.validateCertificate(cert, certificateManager);
				if (!rcv.isOk()) {
					detalheValidacaoAssinatura.addErrorMessage(new ErrorMessage(
						BundleHelper.getInstance()
							.getId("mId.certisigner.validation.signer.certificate.not.valid"),
						rcv.getErrorDescription()[0]));
				}

				PKCS7ProviderConfiguration pc
					= new PKCS7ProviderConfiguration();
				/* Validação */
				sm.verifySignature(signerInfo,
					cert.getPublicKey(), pc, originalDocument);
				logger.debug("Validation State: OK");
				detalheValidacaoAssinatura.setValid(rcv.isOk());
			} catch (final Exception e) {
				detalheValidacaoAssinatura.addErrorMessage(
					new ErrorMessage(Integer.valueOf(Constants.UNKNOWN_ID), e.getMessage()));
				logger.debug("Validation State: ERRO");
			}
		} else {
			detalheValidacaoAssinatura
				.addErrorMessage(new ErrorMessage(
					BundleHelper.getInstance()
						.getId("mId.certisigner.validation.signer.certificate.not.found"),
					BundleHelper.getInstance()
						.getText("msg.certisigner.validation.signer.certificate.not.found")));
		}
		// Details accumulate in the shared result, so calling this repeatedly on one instance
		// appends to earlier results.
		this.result.addDetail(detalheValidacaoAssinatura);
		return this.result;
	}

	/**
	 * Check if the message contains an attribute with a policy (the attribute
	 * type is the OID of the ETSI signature policy attribute).
	 * 
	 * @param signerInformationJ128
	 *            The SignerInformation.
	 * @return boolean true if the attribute is present and false otherwise.
	 */
	protected static boolean hasSignaturePolicy(final CMSSignerInformation signerInformationJ128) {

		boolean hasPolicy = false;

		if (logger.isTraceEnabled()) {
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		AttributeList signedAttributes = signerInformationJ128.getSignedAttributes();
		// A signer with no signed attributes at all is treated as having no policy.
		if ((signedAttributes != null) && (signedAttributes
			.getAttribute(ETSISignaturePolicyAttribute.OID) != null)) {
			hasPolicy = true;
		}

		return hasPolicy;
	}
}
