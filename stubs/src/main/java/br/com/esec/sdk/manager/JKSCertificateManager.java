// Stand-in for the e-Sec SDK class br.com.esec.sdk.manager.JKSCertificateManager: trusted certificates from
// a JKS file.
package br.com.esec.sdk.manager;

/** Certificates from a JKS file, with the same domain rules as {@link FileCertificateManager}. */
public class JKSCertificateManager extends FileCertificateManager {

	/** Creates the manager over a JKS file. */
	public JKSCertificateManager(String path) {
		super(path, "JKS");
	}
}
