/*
 * Applies proxy settings to the whole JVM. When a hostname is given, it sets the http and https
 * proxy host and port system properties and passes the same values to the shared
 * ProxyConfiguration instance. Credentials are used only when both username and password are
 * non-empty. In that case a SimpleAuthenticator becomes the default Authenticator and the
 * four-argument setter is called.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.net.ProxyConfiguration;

import java.net.Authenticator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ProxyConfigurator {

	private static Logger logger = LoggerFactory.getLogger(ProxyConfigurator.class);

	public ProxyConfigurator() {
		if (logger.isTraceEnabled()) {try {Utilities.printLogConstructor(logger, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());} catch (Exception e) {}}
	}
	
	protected static void configureProxy(String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword) {
		if (logger.isTraceEnabled()) {Utilities.printLogMethod(logger,new Object(){}.getClass().getEnclosingMethod());}
		
		try {
			// A null or empty hostname changes nothing, so any earlier proxy settings stay in
			// effect.
			if (proxyHostname != null && !proxyHostname.equals("")) {
				if ((proxyUsername != null && !proxyUsername.equals("")) && (proxyPassword != null && !proxyPassword.equals(""))) {
					// Configura objeto de autenticao do proxy (caso exista autenticao)
					Authenticator proxyAuthenticator = new SimpleAuthenticator(proxyUsername, proxyPassword);
					// The default Authenticator is process-wide, so it applies to later
					// connections made anywhere in the JVM.
					Authenticator.setDefault(proxyAuthenticator);
				}
				// Configura hostname e porta do proxy
				System.setProperty("http.proxyHost", proxyHostname);
				// The port is written as given with no range check, so 8080 becomes "8080".
				System.setProperty("http.proxyPort", String.valueOf(proxyPort));
				System.setProperty("https.proxyHost", proxyHostname);
				System.setProperty("https.proxyPort", String.valueOf(proxyPort));
				ProxyConfiguration proxyConfiguration = ProxyConfiguration.getInstance();
				// A username with an empty password fails this test and falls back to the
				// two-argument form with no credentials.
				if ((proxyUsername != null && !proxyUsername.equals("")) && (proxyPassword != null && !proxyPassword.equals(""))) {
					proxyConfiguration.setProxyConfiguration(proxyHostname, proxyPort, proxyUsername, proxyPassword);
				}else {
					proxyConfiguration.setProxyConfiguration(proxyHostname, proxyPort);
				}
			}
		} catch (Exception e) {
			// Errors are printed and logged, then swallowed, so the caller gets no sign that the
			// proxy was not configured.
			System.out.println("ERROR b.c.c.c.services.ConfigurationUtils - "+"Error while trying to configure proxy. Error: "+e.getMessage()+" - No proxies configured.");	
			logger.error("Error while trying to configure proxy. Error {} - No proxies configured.", e.getMessage());
		}
	}
}
