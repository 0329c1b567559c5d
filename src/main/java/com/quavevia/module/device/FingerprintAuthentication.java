package com.quavevia.module.device;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.KeyGenerationException;

import javax.crypto.Cipher;

/**
 * Class for user authenticate via Fingerprint
 */
public class FingerprintAuthentication extends DeviceAuthentication
{
    /**
     * Class for user authenticate via Fingerprint
     */
    public FingerprintAuthentication()
    {
        // A new object begins with the FINGERPRINT type and no stored key until setup runs.
        super(AuthenticationType.FINGERPRINT);
    }

    /**
     * Copy Constructor
     * @param fingerprintAuthentication Existing object for copy
     */
    public FingerprintAuthentication(FingerprintAuthentication fingerprintAuthentication)
    {
        // Copies the try counters, key info and encrypted KEK, so the copy unlocks with the same
        // fingerprint key.
        super(fingerprintAuthentication.getTryLimit(), fingerprintAuthentication.getRemainingTry(), fingerprintAuthentication.getKeyInfo(), fingerprintAuthentication.encKek);
    }

    /**
     * This function represent setup procedure to generate Fingerprint Auth
     * @param cipher Cipher for key store of fingerprint signature, call getCipher first before set
     * @param kekStr user inputted kek
     * @return True if setup success
     * @throws KeyGenerationException cipher can't empty
     */
    public Boolean setup(Cipher cipher, String kekStr) throws KeyGenerationException
    {
        if (cipher == null)
            throw new KeyGenerationException("cipher can't empty");
        // The cipher must come from getCipher(Cipher.ENCRYPT_MODE) so the keystore key exists
        // first.
        return createFingerprintPin(this, cipher, kekStr);
    }

    /**
     * This function represent revoke procedure to remove generated FIngerprint Auth
     * @return True if revoke success
     */
    @Override
    public Boolean revoke()
    {
        boolean result;
        try
        {
            // Fields are cleared only when the keystore deletion works; on failure they stay and
            // false is returned.
            deleteKeyStoreFingerprint();
            keyInfo = "";
            encKek = null;
            authenticationInfo = "REVOKED";
            result = true;
        } catch (QuaveviaException e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * This function represent verification step of Fingerprint
     * @param cipher Cipher for key store of fingerprint signature
     * @return True if verify success
     * @throws KeyGenerationException cipher can't empty
     */
    public Boolean authenticate(Cipher cipher) throws KeyGenerationException
    {
        if (cipher == null)
            throw new KeyGenerationException("cipher can't empty");
        // Expects a cipher from getCipher in decrypt mode.
        return authenticateFingerprintPin(this, cipher);
    }

    /**
     * Get Cipher before making object cipher
     * @param mode Cipher mode
     * @return Initiate Cipher
     */
    public Cipher getCipher(int mode) throws KeyGenerationException
    {
        // Encrypt mode creates a new keystore key each time, so it belongs to setup, not
        // authentication.
        if (mode == Cipher.ENCRYPT_MODE)
            createFingerprintKeyStore();
        return getCipherFingerprint(mode);
    }
}
