/*
 * Base for PIN-protected PKCS#11 repositories. It stores the PIN, registers the J128 security
 * provider when it is not yet installed, and manages the device held in contUsuario. verifyPIN
 * closes any open device, asks the subclass's getCryptoDevice for a new one and logs in.
 * finalizeLib finalizes that device's key store when a token is present. Subclasses supply
 * hasToken and getCryptoDevice.
 */
package br.com.selranix.certisigner.services;

import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.HardwareRepositoryInterface;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.j128.J128;
import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;
import br.com.esec.sdk.device.PKCS11CryptoDevice;

import java.security.GeneralSecurityException;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PinProtectedRepositoryService extends RepositoryService implements HardwareRepositoryInterface {
    private static Logger logger = LoggerFactory.getLogger(PinProtectedRepositoryService.class);

    /**
     * The array is kept by reference, so clearing or changing the caller's array afterwards also
     * changes the stored PIN.
     */
    protected char pin[];

    public PinProtectedRepositoryService(char pin[]) throws SignerException {
        this.pin = new char[0];
        rastro:
        {
            if (!logger.isTraceEnabled())
                break rastro;
            try {
                Utilities.printLogConstructor(logger, (new Object() {
                }).getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        this.pin = pin;
        try {
            // The getProvider check skips registration when J128 is already installed.
            if (Security.getProvider("J128") == null)
                Security.addProvider(new J128());
        } catch (Exception e) {
            throw new SignerException(7, 1, 1, "Error adding providers to start HardwareSignerService", e);
        }
    }

    public abstract boolean hasToken();

    @Override
    public boolean verifyPIN(char pin[]) throws SignerException {
        rastro:
        {
            if (!logger.isTraceEnabled())
                break rastro;
            Utilities.printLogMethod(logger, (new Object() {
            }).getClass().getEnclosingMethod());
        }
        // The previous session is finalized and dropped first, so each call starts from a freshly
        // obtained device.
        if (contUsuario != null)
            finalizeLib();
        contUsuario = null;
        // This check is outside the try, so its SignerException reaches the caller without
        // wrapping.
        if (!hasToken())
            throw new SignerException(10, 0, 0, "Token is not available");
        try {
            contUsuario = getCryptoDevice();
            if (contUsuario != null)
                ((PKCS11CryptoDevice) (Object) contUsuario).login(pin);
            return true;
        } catch (GeneralSecurityException generalSecurityException) {
            throw new SignerException(10, 1, 1, "General error validating PIN", generalSecurityException);
        } catch (CryptokiException cke) {
            // Only return value 160 yields false. Values 164, 163, 161 and 162 throw with the
            // messages shown and no cause, and any other value throws with the CryptokiException
            // attached.
            if (cke.getReturnValue().getValue() == 160L)
                return false;
            if (cke.getReturnValue().getValue() == 164L)
                throw new SignerException(10, 1, 2, "Blocked PIN");
            if (cke.getReturnValue().getValue() == 163L)
                throw new SignerException(10, 1, 2, "Expired PIN");
            if (cke.getReturnValue().getValue() == 161L)
                throw new SignerException(10, 1, 2, "Invalid PIN");
            if (cke.getReturnValue().getValue() == 162L)
                throw new SignerException(10, 1, 2, "Incorrect PIN length");
            else
                throw new SignerException(10, 1, 2, "Login Card error", cke);
        } catch (Exception ex) {
            // Anything else, including a SignerException from getCryptoDevice, is wrapped once
            // more as a general PIN error.
            throw new SignerException(10, 1, 3, "General Exception validating PIN", ex);
        }
    }

    protected void finalizeLib() {
        rastro:
        {
            if (!logger.isTraceEnabled())
                break rastro;
            Utilities.printLogMethod(logger, (new Object() {
            }).getClass().getEnclosingMethod());
        }
        // Does nothing when there is no device or the device reports no token.
        if (contUsuario == null)
            return;
        if (((PKCS11CryptoDevice) (Object) contUsuario).getToken() == null)
            return;
        try {
            ((PKCS11CryptoDevice) (Object) contUsuario).finalizeKeyStore();
        } catch (CryptokiException ce) {
            // A finalization error is logged, not thrown, so callers such as verifyPIN carry on.
            SignerException se = new SignerException(12, 1, 1, "Error finalizing libraries.", ce);
            logger.error(se.getMessage(), se);
        }
    }

}
