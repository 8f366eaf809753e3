package br.com.selranix.certisigner.interfaces.repository;

import java.io.InputStream;

/**
 * Interface para definições gerais repositórios de certificados baseados em arquivos.
 */
public interface FileCertificateSignerInterface extends RepositoryInterface {

	/**
	 * Retorna o caminho completo (fully qualified name) do arquivo de certificado
	 * referenciado por essa instância do repositório.
	 * @return Caminho completo do arquivo de certificado.
	 */
	public String getPathToFileCertificate();

	/**
	 * Stream do certificado
	 * @return InputStream
	 */
	public InputStream getIsFileCertificate();

}
