// Stand-in for the e-Sec SDK class br.com.esec.util.libs.DownloadLibs (the SDK itself can't be had).
package br.com.esec.util.libs;

/**
 * The native-library installer: no native libraries are needed here, so it only keeps the flag.
 */
public final class DownloadLibs {

	private static volatile boolean checkInstallation;

	private DownloadLibs() {
	}

	/** Sets whether the installation is to be checked. */
	public static void setCheckInstallation(boolean check) {
		checkInstallation = check;
	}

	public static boolean isCheckInstallation() {
		return checkInstallation;
	}
}
