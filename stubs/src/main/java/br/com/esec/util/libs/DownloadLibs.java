// Stand-in for the e-Sec SDK class br.com.esec.util.libs.DownloadLibs (the SDK itself can't be had).
package br.com.esec.util.libs;

/**
 * The native-library installer: no native libraries are needed here, so there is nothing to check.
 */
public final class DownloadLibs {

	private DownloadLibs() {
	}

	/** Sets whether the installation is to be checked. */
	public static void setCheckInstallation(boolean check) {
	}
}
