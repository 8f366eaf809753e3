// Stand-in for the e-Sec SDK class br.com.esec.net.ProxyConfiguration (the SDK itself can't be had).
package br.com.esec.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The HTTP proxy and its credentials.
 */
public final class ProxyConfiguration {

	private static final ProxyConfiguration INSTANCE = new ProxyConfiguration();

	private String host;
	private int port;
	private String user;
	private String password;

	private ProxyConfiguration() {
	}

	/** The single configuration. */
	public static ProxyConfiguration getInstance() {
		return INSTANCE;
	}

	/** Sets a proxy with credentials. */
	public synchronized void setProxyConfiguration(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Sets a proxy without credentials. */
	public void setProxyConfiguration(String host, int port) {
		setProxyConfiguration(host, port, null, null);
	}

	/** The proxy to use, {@link Proxy#NO_PROXY} when none is set. */
	public synchronized Proxy getProxy() {
		return host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	public synchronized String getUser() {
		return user;
	}

	public synchronized String getPassword() {
		return password;
	}
}
