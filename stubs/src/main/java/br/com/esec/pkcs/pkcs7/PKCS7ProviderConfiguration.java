// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs7;

import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.Signature;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.ProviderConfigurationInterface;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.providerconf.SimpleSignatureFactory;

/** Which JCA providers a PKCS#7/CMS message uses; unset factories, or a named provider
 * that is not installed, mean the default providers. */
public class PKCS7ProviderConfiguration implements ProviderConfigurationInterface {

	private static final Logger logger = LoggerFactory.getLogger(PKCS7ProviderConfiguration.class);

	private SimpleCipherFactory signEnvMsgEncCipherFactory;
	private SimpleSignatureFactory signerInfoSignatureFactory;
	private SimpleCipherFactory recipientInfoDecCipherFactory;

	/** Provider of the content-encryption cipher of enveloped messages. */
	public void setSignEnvMsgEncCipherFactory(SimpleCipherFactory factory) {
		this.signEnvMsgEncCipherFactory = factory;
	}

	/** Provider of the Signature engine that signs SignerInfos. */
	public void setSignerInfoSignatureFactory(SimpleSignatureFactory factory) {
		this.signerInfoSignatureFactory = factory;
	}

	/** Provider of the cipher that unwraps the content key with the recipient's private key (name as the SDK spells it). */
	public void setRecipeintInfoDecCipherFactory(SimpleCipherFactory factory) {
		this.recipientInfoDecCipherFactory = factory;
	}

	/** A Signature engine for the algorithm, from the configured provider. */
	public Signature getSignature(String algorithm) throws GeneralSecurityException {
		if (signerInfoSignatureFactory != null) {
			try {
				return signerInfoSignatureFactory.getSignature(algorithm);
			} catch (NoSuchProviderException e) {
				logger.debug("{}; using the default providers", e.getMessage());
			}
		}
		return Signature.getInstance(algorithm);
	}

	/** A content-encryption cipher, from the configured provider. */
	public Cipher getContentCipher(String transformation) throws GeneralSecurityException {
		return cipher(signEnvMsgEncCipherFactory, transformation);
	}

	/** A key-unwrapping cipher, from the configured provider. */
	public Cipher getRecipientInfoCipher(String transformation) throws GeneralSecurityException {
		return cipher(recipientInfoDecCipherFactory, transformation);
	}

	private static Cipher cipher(SimpleCipherFactory factory, String transformation) throws GeneralSecurityException {
		if (factory != null) {
			try {
				return factory.getCipher(transformation);
			} catch (NoSuchProviderException e) {
				logger.debug("{}; using the default providers", e.getMessage());
			}
		}
		return Cipher.getInstance(transformation);
	}
}
