/*
 * Holds a symmetric cipher's algorithm, key length, provider and IV length, and at construction
 * creates a random IV of that length wrapped in the matching parameter spec. All values are fixed
 * once built and only read through getters.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.util.Utilities;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CipherConfig {

    private static Logger logger = LoggerFactory.getLogger(CipherConfig.class);

    private String algorithm;
    private int keyLength;
    private String provider;
    private int ivLength;

    private AlgorithmParameterSpec paramSpec;

    CipherConfig(String algorithm, int keyLength, String provider, int ivLength) {
        if(logger.isTraceEnabled()) {
            try {
                Utilities.printLogConstructor(logger, new Object() {
                }.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        this.algorithm = algorithm;
        this.keyLength = keyLength;
        this.provider = provider;
        this.ivLength = ivLength;


        // No spec is made when ivLength is zero or negative, so getParamSpec then returns null.
        if (ivLength > 0) {
            SecureRandom random = new SecureRandom();   //Secure Random gera dados aleatórios que são ideais para compor o IV
            byte[] iv = new byte[ivLength];
            random.nextBytes(iv);
            // RC2 gets its effective key bits with the IV, fixed at 128 whatever keyLength is,
            // e.g. keyLength 40 still gives 128; every other algorithm gets a plain IV spec.
            if(algorithm.equalsIgnoreCase("RC2")){
                paramSpec = new RC2ParameterSpec( 128, iv );
            }else{
                paramSpec = new IvParameterSpec(iv);
            }
        }
    }

    public final AlgorithmParameterSpec getParamSpec() {
        return paramSpec;
    }

    public final String getAlgorithm() {
        return algorithm;
    }

    public final int getKeyLength() {
        return keyLength;
    }

    public final String getProvider() {
        return provider;
    }

    public final int getIvLength() {
        return ivLength;
    }

}
