package br.com.selranix.certisigner.util;

import br.com.selranix.certisigner.exceptions.SignerException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Reads RSA private keys given as PKCS#8 DER, through the JDK's RSA KeyFactory.
 */
public class PrivateKeyUtils {

	public static PrivateKey getPrivateKey(String pkb64) throws SignerException {
		// The text must be Base64 of a DER RSA private key; decoding errors are not wrapped in
		// SignerException.
		return getPrivateKey(Base64.decode(pkb64));
	}
	
	/**
	 * Recebe os bytes da chave e os converte para PrivateKey
	 * @param pkcs8Der
	 * @return
	 * @throws SignerException 
	 */
	public static PrivateKey getPrivateKey(byte[] pkcs8Der) throws SignerException {
		
		// Any parse failure is reported as SignerException with codes 4, 1, 1.
		try {

			// Le chave privada DER
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8Der));
		
		} catch (Exception e) {
			throw new SignerException(4, 1, 1, "Error retrieving private key", e);
		}
	}
}
