// Stand-in for the e-Sec SDK class br.com.esec.sdk.device.CryptoDevice (the SDK itself can't be had).
package br.com.esec.sdk.device;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.esec.pkcs.pkcs7.PKCS7ProviderConfiguration;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.providerconf.SimpleCipherFactory;
import br.com.esec.providerconf.SimpleSignatureFactory;

/**
 * A key store whose keys a named JCA provider can use.
 */
public abstract class CryptoDevice {

	/** The name of the registered JCA provider that can use this device's keys. */
	public abstract String getProvider();

	/** The key entries of the device, each with its chain (signer first). */
	public abstract CertificateAndKey[] getUserCertificates() throws GeneralSecurityException;

	/** A PKCS#7 configuration whose ciphers and signatures come from this device's provider. */
	public PKCS7ProviderConfiguration getPKCS7ProviderConf() {
		PKCS7ProviderConfiguration conf = new PKCS7ProviderConfiguration();
		conf.setSignEnvMsgEncCipherFactory(new SimpleCipherFactory(getProvider()));
		conf.setSignerInfoSignatureFactory(new SimpleSignatureFactory(getProvider()));
		return conf;
	}

	/** Lists the key entries of a loaded key store; each key is read with the given password. */
	protected CertificateAndKey[] listKeys(KeyStore ks, char[] keyPassword) throws GeneralSecurityException {
		List<CertificateAndKey> list = new ArrayList<>();
		for (String alias : Collections.list(ks.aliases())) {
			if (!ks.isKeyEntry(alias)) {
				continue;
			}
			Key key = ks.getKey(alias, keyPassword);
			Certificate[] certs = ks.getCertificateChain(alias);
			if (!(key instanceof PrivateKey) || certs == null || certs.length == 0) {
				continue;
			}
			X509CertificateImpl[] chain = new X509CertificateImpl[certs.length];
			for (int i = 0; i < certs.length; i++) {
				chain[i] = new X509CertificateImpl(certs[i].getEncoded());
			}
			list.add(new CertificateAndKey(chain, this, alias, (PrivateKey) key, getProvider()));
		}
		return list.toArray(new CertificateAndKey[0]);
	}
}
