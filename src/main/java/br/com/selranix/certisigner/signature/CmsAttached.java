package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.Certificate;
import br.com.selranix.certisigner.bean.CommitmentType;
import br.com.selranix.certisigner.bean.SignatureLocation;
import br.com.selranix.certisigner.exceptions.NoContentInsideCMSException;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.signature.generation.CmsAttachedGenerationInterface;
import br.com.esec.pkcs.pkcs7.PKCS7SignedMessage;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CmsAttached extends Cms implements CmsAttachedGenerationInterface{

	private static Logger logger = LoggerFactory.getLogger(CmsAttached.class);
	
	CmsAttached() {
		// The location given to super is the default used by the addTimeStampToken overloads that
		// take no SignatureLocation.
		super("Basic CMS Signature", "Assinatura CMS Básica", SignatureLocation.ATTACHED);
		if (logger.isTraceEnabled()){
			// The anonymous class exists only to reach, by reflection, the constructor now
			// running. Any failure while printing the trace log is ignored, so logging never stops
			// construction.
			try {
				// a classe anônima serve apenas para obter, por reflexão, o construtor em execução
				br.com.selranix.certisigner.util.Utilities.printLogConstructor(
						logger,new Object() {
						}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
			}
		}
	}
	
	
	
	
	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param outputFilePath
	 *            Caminho para o arquivo de saída para a assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			String outputFilePath) throws SignerException {
		if (logger.isTraceEnabled()){
			// The anonymous class gives access to the enclosing method through reflection. This
			// reflective lookup runs only when trace logging is enabled.
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The cast picks the CommitmentType overload over the SignatureLocation one; a bare null
		// would match both and not compile.
		return coSignDocument(certificateUtil, filePath, outputFilePath, (CommitmentType) null);
	}

	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param outputFilePath
	 *            Caminho para o arquivo de saída para a assinatura
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			String outputFilePath, SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignDocument(certificateUtil, filePath, outputFilePath, null, signatureLocation);
	}	
	
	
	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param outputFilePath
	 *            Caminho para o arquivo de saída para a assinatura
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			String outputFilePath, CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// Co-signing an attached CMS goes through the inherited signDocument with the same
		// arguments; this class adds no separate co-sign step.
		return signDocument(certificateUtil, filePath, outputFilePath, commitmentType);
	}

	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param outputFilePath
	 *            Caminho para o arquivo de saída para a assinatura
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			String outputFilePath, CommitmentType commitmentType, SignatureLocation signatureLocation)
			throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The caller's signatureLocation is passed through, overriding the ATTACHED location given
		// to super in the constructor.
		return signDocument(certificateUtil, filePath, outputFilePath, commitmentType, signatureLocation);
	}

	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// Both casts are needed: a bare null in each slot fits several four-argument overloads and
		// would be ambiguous. The null output path is forwarded unchanged to signDocument.
		return coSignDocument(certificateUtil, filePath, (String) null, (CommitmentType) null);
	}


	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The two nulls are output path and commitment type, in that order. Only the five-argument
		// overload starting with a String output path accepts this call shape.
		return coSignDocument(certificateUtil, filePath, null, null, signatureLocation);
	}


	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignDocument(certificateUtil, filePath, null, commitmentType);
	}


	/**
	 * Realiza a co-assinatura de um documento ou pacote utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param filePath
	 *            Caminho do arquivo a ser co-assinado
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration Resultado da assinatura
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration coSignDocument(Certificate certificateUtil, String filePath,
			CommitmentType commitmentType, SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// A null output path leaves the choice of destination to signDocument.
		return coSignDocument(certificateUtil, filePath, null, commitmentType, signatureLocation);
	}


	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param outputFilePath
	 *            Caminho de saída para as assinaturas
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			String outputFilePath) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignMultipleDocuments(certificateUtil, path, outputFilePath, (CommitmentType) null);
	}


	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param outputFilePath
	 *            Caminho de saída para as assinaturas
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			String outputFilePath, SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignMultipleDocuments(certificateUtil, path, outputFilePath, null,  signatureLocation);
	}


	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param outputFilePath
	 *            Caminho de saída para as assinaturas
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			String outputFilePath, CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// A null signatureLocation is forwarded to signFiles as is; how null is treated there is
		// decided by the inherited code.
		return coSignMultipleDocuments(certificateUtil, path, outputFilePath, commitmentType, null);
	}

	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param outputFilePath
	 *            Caminho de saída para as assinaturas
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 *            se o caminho informado não for um diretório
	 */
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			String outputFilePath, CommitmentType commitmentType, SignatureLocation signatureLocation)
			throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		File diretorioFile = new File(path);
		// isDirectory is false for a path that does not exist and for a regular file. Both cases
		// fall through to the exception below, so one .p7s path cannot be given here.
		if (diretorioFile.isDirectory()) {

			// apenas os arquivos .p7s do diretório
			File[] files = diretorioFile.listFiles(new FileFilter() {
				@Override
				public final boolean accept(File theFile) {
					// The extension match ignores case, so "a.P7S" and "a.p7s" are both picked up.
					// Subdirectories and files with other extensions are skipped and produce no
					// result.
					if (theFile.getName().toLowerCase().endsWith(".p7s")) {
						return true;
					} else
						return false;
				}
			});
			// An existing directory with no .p7s files yields an empty array, which is still
			// handed to signFiles. The co-sign options (output path, commitment type, location)
			// apply to every file in the batch.
			return super.signFiles(certificateUtil, files, outputFilePath, commitmentType, signatureLocation);

		} else {
			// Code 30 with zero sub-codes identifies the "not a directory" failure for callers
			// that read the exception fields.
			throw new SignerException(30, 0, 0, "Path is not a directory");
		}
	}
	
	

	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path)
			throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// Same disambiguation as the single-file variant: the casts select the overload taking an
		// output path and a CommitmentType.
		return coSignMultipleDocuments(certificateUtil, path, (String) null, (CommitmentType) null);
	}

	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignMultipleDocuments(certificateUtil, path, null, null, signatureLocation);
	}

	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			CommitmentType commitmentType) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignMultipleDocuments(certificateUtil, path, null, commitmentType);
	}

	/**
	 * Realiza a co-assinatura dos arquivos .p7s de um diretório utilizando
	 * o certificado(Certificate) Utilitário de Certificado carregado com um certificado.
	 * 
	 * @param path
	 *            Caminho do diretório com os arquivos a serem co-assinados
	 * @param commitmentType
	 *            Tipo da assinatura
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration[] Resultados das assinaturas
	 * @throws SignerException
	 */
	@Override
	public final ResultSignatureGeneration[] coSignMultipleDocuments(Certificate certificateUtil, String path,
			CommitmentType commitmentType, SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return coSignMultipleDocuments(certificateUtil, path, null, commitmentType, signatureLocation);
	}

	/**
	 * Realiza a junção de várias assinaturas a partir dos caminhos
	 * informados dos arquivos de assinatura
	 * 
	 * @param pathSignatures
	 *            Referência aos caminhos dos arquivos signature que serão
	 *            unidos
	 * @param outputPath
	 *            Caminho de saída do arquivo resultante da junção das assinaturas
	 * @param signatureLocation
	 *            indica a localização da assinatura
	 * @return ResultSignatureGeneration Resultado da junção
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration joinSignatureFiles(String[] pathSignatures, String outputPath, SignatureLocation signatureLocation) throws SignerException{
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// A null CertificateManager is forwarded; its handling is decided by the processor.
		return joinSignatureFiles(pathSignatures, outputPath, signatureLocation, null);
	}
	
	/**
	 * Realiza a junção de várias assinaturas a partir dos caminhos
	 * informados dos arquivos de assinatura
	 * 
	 * @param pathSignatures
	 *            Referência aos caminhos dos arquivos signature que serão
	 *            unidos
	 * @param outputPath
	 *            Caminho de saída do arquivo resultante da junção das assinaturas
	 * @param signatureLocation
	 *            indica a localização da assinatura; apenas ATTACHED ou DETACHED
	 * @param certificateManager
	 *            (CertificateManager) Gerenciador de certificados
	 * @return ResultSignatureGeneration Resultado da junção
	 * @throws SignerException
	 */
	public final ResultSignatureGeneration joinSignatureFiles(String[] pathSignatures, String outputPath, SignatureLocation signatureLocation, CertificateManager certificateManager) throws SignerException{
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		
		// signatureLocation must not be null, since equals is called on it. Only ENVELOPED and
		// ENVELOPING are rejected here; every other location goes on to the join.
		if (signatureLocation.equals(SignatureLocation.ENVELOPED) || signatureLocation.equals(SignatureLocation.ENVELOPING)){
			throw new SignerException(0,0,0,"Join Signatures method only permits ATTACHED or DETACHED locations.");
		}
		else 
			return new CmsSignatureProcessor().joinAttachedSignatures(PKCS7SignedMessage.class, pathSignatures, outputPath, signatureLocation, certificateManager);
	}
	
	
	/**
	 * Realiza a verificação da assinatura.
	 * 
	 * @param filePath
	 *            Caminho do arquivo ou pacote para validação
	 * @return ResultSignatureValidation Resultado da validação
	 * @throws SignerException
	 */
	public final ResultSignatureValidation verifySignature(String filePath) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return verifySignature(filePath, (CertificateManager) null);
	}

	/**
	 * Realiza a verificação da assinatura.
	 * 
	 * @param filePath
	 *            Caminho do arquivo ou pacote para validação
	 * @param certificateManager
	 *            Gerenciador de certificados
	 * @return ResultSignatureValidation Resultado da validação
	 * @throws SignerException
	 */
	public final ResultSignatureValidation verifySignature(String filePath, CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// A null certificateManager is passed straight to the validator when the single-argument
		// overload is used.
		return new CmsValidator().validateAttachedFile(filePath, certificateManager);
	}

	/**
	 * Realiza a verificação da assinatura.
	 * 
	 * @param file
	 *            Conteúdo do arquivo ou pacote para validação
	 * @return ResultSignatureValidation Resultado da validação
	 * @throws SignerException
	 */
	public final ResultSignatureValidation verifySignature(byte[] file) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return verifySignature(file, (CertificateManager) null);
	}

	/**
	 * Realiza a verificação da assinatura.
	 * 
	 * @param file
	 *            Conteúdo do arquivo ou pacote para validação
	 * @param certificateManager
	 *            Gerenciador de certificados
	 * @return ResultSignatureValidation Resultado da validação
	 * @throws SignerException
	 */
	public final ResultSignatureValidation verifySignature(byte[] file, CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// Same validation as the path-based variant, but working on content already in memory.
		return new CmsValidator().validateAttachedBytes(file, certificateManager);
	}

	/**
	 * Extrai o conteúdo/documento original assinado do pacote e retorna em bytes.
	 * 
	 * @param documentContent
	 *            Arquivo em bytes para extrair o conteúdo do formato PKCS7
	 * @return byte[] Bytes do documento original
	 * @throws NoContentInsideCMSException
	 * @throws SignerException
	 */
	public final byte[] extractContentPkcs7(byte[] documentContent) throws NoContentInsideCMSException, SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// Throws NoContentInsideCMSException when the package carries no embedded content, for
		// example a detached signature.
		return new CmsExtractorService().extractContent(documentContent);
	}

	/**
	 * Extrai o conteúdo/documento original assinado do pacote e salva no arquivo indicado pelo outputfile.
	 * 
	 * @param signedFile
	 *            Caminho do documento assinado para extrair conteúdo
	 * @param outputFile
	 *            Nome do arquivo que será gravado todo conteúdo extraído
	 * @throws SignerException
	 */
	public final void extractContentPkcs7(String signedFile, String outputFile) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The extracted content is written to outputFile rather than returned.
		new CmsExtractorService().extractContent(signedFile, outputFile);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The output path stays null and the location falls back to the instance default set at
		// construction.
		return addTimeStampToken(filePath, null, getSignatureLocation(), (CertificateManager)null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath, CertificateManager certificateManager)
			throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return addTimeStampToken(filePath, null, getSignatureLocation(), certificateManager);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath, String outputPathFile)
			throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return addTimeStampToken(filePath, outputPathFile, getSignatureLocation(), (CertificateManager)null);
	}


	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath, String outputPathFile,
			CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return addTimeStampToken(filePath, outputPathFile, getSignatureLocation(), certificateManager);
	}


	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath, String outputPathFile,
			SignatureLocation signatureLocation) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		return addTimeStampToken(filePath, outputPathFile, signatureLocation, (CertificateManager)null);
	}

	@Override
	public final ResultSignatureGeneration addTimeStampToken(String filePath, String outputPathFile,
			SignatureLocation signatureLocation, CertificateManager certificateManager) throws SignerException {
		if (logger.isTraceEnabled()){
			br.com.selranix.certisigner.util.Utilities.printLogMethod(
					logger,new Object() {
					}.getClass().getEnclosingMethod());
		}
		// The certificateManager parameter is not passed to the processor on this path. Both the
		// processor's constructor argument and the second argument of addTimeStamps are null here.
		return new CmsSignatureProcessor(null).addTimeStamps(PKCS7SignedMessage.class, null, filePath, outputPathFile, signatureLocation);
		
	}



	
}
