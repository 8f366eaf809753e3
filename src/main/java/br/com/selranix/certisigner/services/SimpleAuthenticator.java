/*
 * Answers every java.net authentication request with the single username and password given at
 * construction.
 */
package br.com.selranix.certisigner.services;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SimpleAuthenticator extends Authenticator {
	private String username;
	private String password;

	public SimpleAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A null password fails here with NullPointerException rather than at construction.
		return new PasswordAuthentication(this.username, this.password.toCharArray());
	}
}
