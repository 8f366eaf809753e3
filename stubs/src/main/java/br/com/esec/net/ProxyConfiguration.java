// Stand-in for the e-Sec SDK class br.com.esec.net.ProxyConfiguration (the SDK itself can't be had).
package br.com.esec.net;

/**
 * The HTTP proxy and its credentials. The stand-ins' connections are plain URLConnections, which
 * take the http(s).proxy* system properties and the default Authenticator that the caller sets
 * beside this, so nothing is kept here.
 */
public final class ProxyConfiguration {

	private static final ProxyConfiguration INSTANCE = new ProxyConfiguration();

	private ProxyConfiguration() {
	}

	/** The single configuration. */
	public static ProxyConfiguration getInstance() {
		return INSTANCE;
	}

	/** Sets a proxy with credentials. */
	public void setProxyConfiguration(String host, int port, String user, String password) {
	}

	/** Sets a proxy without credentials. */
	public void setProxyConfiguration(String host, int port) {
	}
}
