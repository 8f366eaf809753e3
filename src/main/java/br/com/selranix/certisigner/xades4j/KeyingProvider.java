/*
 * Supplies xades4j with the signing certificate and private key, both looked up through the
 * repository's crypto-device access. The certificate given at construction decides which device
 * entries count as the signer. getSigningKey then asks the repository for the key that matches
 * whatever certificate xades4j passes back.
 */
package br.com.selranix.certisigner.xades4j;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.device.CertificateAndKey;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.SigningKeyException;
import xades4j.verification.UnexpectedJCAException;

public class KeyingProvider implements KeyingDataProvider {

    private static Logger log = LoggerFactory.getLogger(KeyingProvider.class);

    /**
     * Source of the device's certificate-and-key entries and of the key for a given certificate.
     */
    private RepositoryInterface repository = null;

    /**
     * The certificate that device entries are compared against.
     */
    private X509Certificate certificate = null;

    public KeyingProvider(RepositoryInterface repository, X509Certificate certificate) {

        try {

            if (log.isTraceEnabled()) {
                Utilities.printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());
            }

        } catch (Exception e) {}

        this.repository = repository;
        this.certificate = certificate;

    }

    /**
     * Scans every certificate-and-key entry on the device and adds the first certificate of each
     * chain that equals the configured certificate. The list therefore holds only that
     * certificate, once for each matching entry, and no issuer certificates. If the repository
     * throws, the error is logged and an empty list is returned.
     */
    @Override
    public List<X509Certificate> getSigningCertificateChain()
            throws SigningCertChainException, UnexpectedJCAException {

        if (log.isTraceEnabled()) {
            Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());
        }

        List<X509Certificate> listCert = new LinkedList<X509Certificate>();
        CertificateAndKey[] certAndKeyList = null;

        try {

            certAndKeyList = repository.getCertificatesFromCryptoDevice();

        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
        } catch (SignerException e) {
            log.error(e.getMessage(), e);
        }

        if (certAndKeyList != null) {

            for (int i = 0; i < certAndKeyList.length; i++) {

                X509CertificateImpl[] chain = certAndKeyList[i].getCertificateChain();

                // chain[0] is treated as the end-entity certificate. The configured certificate
                // must be non-null whenever the device returns any entries.
                if (certificate.equals(chain[0])) {
                    listCert.add(chain[0]);
                }
            }
        }

        return listCert;

    }

    /**
     * Throws SigningKeyException when the repository raises SignerException or
     * GeneralSecurityException. Any such error is also logged.
     */
    @Override
    public PrivateKey getSigningKey(X509Certificate signingCert) throws SigningKeyException, UnexpectedJCAException {

        if (log.isTraceEnabled()) {
            Utilities.printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());
        }

        PrivateKey privateKey = null;

        try {

            // The key comes from whichever entry the repository matches to the certificate passed
            // in by xades4j.
            privateKey = repository.getCertAndKey(signingCert).getPrivateKey();

        } catch (SignerException e) {
            log.error(e.getMessage(), e);
            throw new SigningKeyException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
            throw new SigningKeyException(e.getMessage(), e);
        }

        return privateKey;

    }

}
