/*
 * Pulls the encapsulated content out of a CMS SignedData structure, either from a byte array into
 * a new array or from one file into another. Both public methods only wrap their input and output
 * as streams and share one static helper that parses with Bouncy Castle and copies the signed
 * content across. A structure without embedded content raises NoContentInsideCMSException, and
 * parsing or I/O errors become a SignerException with code 0.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.exceptions.NoContentInsideCMSException;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class CmsExtractorService {

	/**
	 * In-memory streams hold no resources, so nothing here needs closing.
	 */
	public final byte[] extractContent(final byte[] cmsByte)
			throws NoContentInsideCMSException, SignerException {
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				cmsByte);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		CmsExtractorService.writeSignedContent(byteArrayInputStream,
				byteArrayOutputStream);

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * The target is opened before parsing, so FileUtils creates it, and any missing parent
	 * directories, even when extraction then fails. Both streams are closed quietly afterwards.
	 */
	public final void extractContent(final String pathToCMS, final String pathToTarget)
			throws NoContentInsideCMSException, SignerException {
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = FileUtils.openInputStream(new File(pathToCMS));
			os = FileUtils.openOutputStream(new File(pathToTarget));

			CmsExtractorService.writeSignedContent(is, os);
		} catch (IOException e) {
			throw new SignerException(0, 0, 0, "Erro ao manipular arquivo: "
					+ e.getLocalizedMessage(), e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	private static void writeSignedContent(final InputStream inputStream, final OutputStream outputStream)
			throws NoContentInsideCMSException, SignerException {

		try {
			// Registers the Bouncy Castle provider so the name "BC" resolves in the digest
			// calculator builder below.
			RepositoryServiceFactory.addBouncyCastleProvider();

			final CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(
					new JcaDigestCalculatorProviderBuilder()
							.setProvider("BC")
							.build(),
					inputStream);

			// Retrieving raw content from signature package
			final CMSTypedStream typedStream = cmsSignedDataParser.getSignedContent();

			// getSignedContent returns null when the structure carries no encapsulated content,
			// for example a detached signature.
			if (typedStream == null) {
				throw new NoContentInsideCMSException();
			}

			// Writing raw content from signature package to the output stream
			final InputStream is = typedStream.getContentStream();
			// The content stream is closed even if copying fails. The caller's streams are left
			// open, and closing them is the caller's job.
			try {
				IOUtils.copy(is, outputStream);
			} finally {
				is.close();
			}
		} catch (CMSException e) {
			throw new SignerException(0, 0, 0, "Erro ao configurar extrator: "
					+ e.getLocalizedMessage(), e);
		} catch (OperatorCreationException e) {
			throw new SignerException(0, 0, 0, "Erro ao configurar extrator: "
					+ e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new SignerException(0, 0, 0,
					"Erro ao escrever conteúdo do pacote assinado: "
							+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Package-private, so only classes in this package can create an extractor.
	 */
	CmsExtractorService() {
	}

}
