/*
 * Keeps the verification state for one device secret: keyInfo, a check value computed from the key
 * derived from the secret; encKek, a wrapped copy of that key; and a retry counter. setPin derives
 * the key from the serial and the secret, stores its keyInfo and wraps the key under a memory key
 * built from the serial and the shared rnd8. authenticate derives the key again, compares keyInfo,
 * wraps it again and resets the counter. getKek unwraps encKek. Each serial overload must get the
 * same serial in later calls, because the serial feeds both key derivations.
 */
package com.quavevia.module.device;

import android.os.Build;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.KeyGenerationException;

import java.util.Arrays;

public abstract class DeviceAuthentication extends NativeFunc {
    /**
     * Starting value for tryLimit; resetCounter copies tryLimit into tryLeft, so with the default
     * a successful authenticate restores 9 tries.
     */
    public static final int DEFAULT_LIMIT = 9;
    protected AuthenticationType authenticationType;
    protected int tryLimit;
    /**
     * Starts at 0 in the no-argument constructors, so a new object reports no remaining tries
     * until resetCounter or a setter runs.
     */
    protected int tryLeft;
    protected String keyInfo;
    protected String authenticationInfo;
    protected String encKek;
    /**
     * Static, so every instance in the process shares one value, and therefore one memory-key
     * input for wrapping and unwrapping encKek.
     */
    protected static String rnd8;
   
    public DeviceAuthentication() {
        this.tryLimit = DEFAULT_LIMIT;
        this.tryLeft = 0;
        this.keyInfo = new String("");
        this.encKek = new String("");
        this.authenticationType = AuthenticationType.NONE;
        this.authenticationInfo = new String("");
        generateRandom8();
    }

    /**
     * Restores saved state; authenticationType and authenticationInfo are not assigned here and
     * stay null.
     */
    public DeviceAuthentication(int tryLimit, int tryLeft, String keyInfo, String encKek) {
        this.tryLimit = tryLimit;
        this.tryLeft = tryLeft;
        this.keyInfo = keyInfo;
        this.encKek = encKek;
        generateRandom8();
    }

    public DeviceAuthentication(AuthenticationType authenticationType) {
        this.tryLimit = DeviceAuthentication.DEFAULT_LIMIT;
        this.tryLeft = 0;
        this.keyInfo = new String("");
        this.encKek = new String("");
        this.authenticationType = authenticationType;
        this.authenticationInfo = new String("");
        generateRandom8();
    }

    /**
     * Wraps a 32-byte key into encKek; any other length, or a null key, returns false.
     */
    private boolean setKekKey(byte[] kekkey) {
        boolean ret = true;
        byte[] memKey = null;
        try {
            if (kekkey == null || kekkey.length != 32)
                throw new Exception("Invalid parameter");
            if (rnd8 == null)
                throw new Exception("Application session cannot be null");
            // Uses the same inputs (Build.SERIAL and rnd8) as getKek(), so only getKek() can
            // unwrap what is stored here.
            memKey = generateMemKey(Build.SERIAL, rnd8);

            if (memKey == null)
                throw new Exception("Failed generate key");
            byte[] encKekKey = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, memKey, kekkey);
            if (encKekKey == null)
                throw new Exception("Failed generate key");
            // encKek is assigned only at this last step, so every earlier failure leaves the
            // previous value in place.
            encKek = CryptoUtil.base64Encode(encKekKey);
        } catch (Exception ex) {
            ret = false;
        } finally {
            // Zeroes the memory key whether wrapping succeeded or not.
            if (memKey != null)
                Arrays.fill(memKey, (byte) 0);
        }
        return ret;
    }

    /**
     * Same as setKekKey(byte[]) but uses the caller's serial; pair it with getKek(serial) using
     * the same serial.
     */
    private boolean setKekKey(byte[] kekkey, String serial) {
        boolean ret = true;
        byte[] memKey = null;
        try {
            if (kekkey == null || kekkey.length != 32)
                throw new Exception("Invalid parameter");
            if (rnd8 == null)
                throw new Exception("Application session cannot be null");
            memKey = generateMemKey(serial, rnd8);

            if (memKey == null)
                throw new Exception("Failed generate key");
            byte[] encKekKey = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, memKey, kekkey);
            if (encKekKey == null)
                throw new Exception("Failed generate key");
            encKek = CryptoUtil.base64Encode(encKekKey);
        } catch (Exception ex) {
            ret = false;
        } finally {
            if (memKey != null)
                Arrays.fill(memKey, (byte) 0);
        }
        return ret;
    }

    /**
     * Verifies a secret by deriving its key again and comparing the keyInfo computed from it with
     * the stored keyInfo; on a match it wraps the key into encKek again and refills tryLeft.
     */
    public boolean authenticate(Object secret) {
        boolean ret = true;
        byte[] key = null;
        try {
            // instanceof is false for null, so this one test rejects null and non-String input; an
            // empty string is also rejected and, like a wrong secret, costs a try.
            if (!(secret instanceof String) || secret == null || ((String) secret).length() <= 0)
                throw new Exception("Invalid pin");

            // BIOMETRIC, FINGERPRINT and PIN each pass a different third argument, and NONE shares
            // PIN's; a null type leaves key null and ends at the KeyGenerationException below
            // without costing a try.
            if (authenticationType == AuthenticationType.BIOMETRIC)
                key = generateKekKey(Build.SERIAL, (String) secret, 9411);
            else if (authenticationType == AuthenticationType.FINGERPRINT)
                key = generateKekKey(Build.SERIAL, (String) secret, 7814);
            else if (authenticationType == AuthenticationType.PIN)
                key = generateKekKey(Build.SERIAL, (String) secret, 8911);
            else if (authenticationType == AuthenticationType.NONE)
                key = generateKekKey(Build.SERIAL, (String) secret, 8911);

            if (key == null)
                throw new KeyGenerationException("Failed generate key");
            String keyinf = generateKeyInfo(key);
            if (keyinf == null)
                throw new KeyGenerationException("Failed generate key");

            // A mismatch goes to the general catch, which calls decreaseCounter.
            if (!keyInfo.equals(keyinf))
                throw new Exception("Invalid pin");
            if (!setKekKey(key))
                throw new KeyGenerationException("Failed generate key");
            // Example: with tryLimit 9 and tryLeft 3, a correct secret sets tryLeft back to 9.
            resetCounter();
        } catch (KeyGenerationException e) {
            ret = false;
        } catch (Exception ex) {
            ret = false;
            decreaseCounter();
        } finally {
            // The derived key is zeroed on every path, including success.
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }
        return ret;
    }

    /**
     * Same flow as authenticate(Object) with a caller-supplied serial; it only matches if
     * setPin(secret, serial) used the same serial.
     */
    public boolean authenticate(Object secret, String serial) {
        boolean ret = true;
        byte[] key = null;
        try {
            if (!(secret instanceof String) || secret == null || ((String) secret).length() <= 0)
                throw new Exception("Invalid pin");

            if (authenticationType == AuthenticationType.BIOMETRIC)
                key = generateKekKey(serial, (String) secret, 9411);
            else if (authenticationType == AuthenticationType.FINGERPRINT)
                key = generateKekKey(serial, (String) secret, 7814);
            else if (authenticationType == AuthenticationType.PIN)
                key = generateKekKey(serial, (String) secret, 8911);
            else if (authenticationType == AuthenticationType.NONE)
                key = generateKekKey(serial, (String) secret, 8911);

            if (key == null)
                throw new KeyGenerationException("Failed generate key");
            String keyinf = generateKeyInfo(key);
            if (keyinf == null)
                throw new KeyGenerationException("Failed generate key");

            if (!keyInfo.equals(keyinf))
                throw new Exception("Invalid pin");
            if (!setKekKey(key, serial))
                throw new KeyGenerationException("Failed generate key");
            resetCounter();
        } catch (KeyGenerationException e) {
            ret = false;
        } catch (Exception ex) {
            ret = false;
            decreaseCounter();
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }
        return ret;
    }

    protected void decreaseCounter() {

        // Never goes below 0: 2 becomes 1, 1 becomes 0, 0 stays 0, and a negative value set
        // through a setter becomes 0.
        tryLeft = tryLeft <= 0 ? 0 : tryLeft - 1;

    }

    abstract Boolean revoke();

    protected void generateRandom8() {
        // Fills rnd8 only when it is null or empty, so the first instance creates it and later
        // instances reuse it.
        if (((rnd8 == null) || rnd8.equals(""))) rnd8 = Utils.randomString(8);
    }

    public String getAuthenticationInfo() {
        return authenticationInfo;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    /**
     * Returns the unwrapped key, or null on any failure, including when nothing has been wrapped
     * yet (encKek empty).
     */
    public byte[] getKek() {
        byte[] kek = null;
        byte[] memKey = null;
        try {
            if (encKek == null || encKek.equals("")) throw new Exception("Not authenticate");
            if (rnd8 == null) throw new Exception("Application session cannot be null");
            byte[] enckek = CryptoUtil.base64Decode(encKek);
            // The ciphertext must be a whole number of 16-byte AES blocks: 48 bytes passes, 40 is
            // rejected.
            if (enckek == null || enckek.length % 16 != 0) throw new Exception("Invalid key");
            memKey = generateMemKey(Build.SERIAL, rnd8);

            if (memKey == null) throw new Exception("Failed generate key");
            kek = CryptoUtil.aesCbcCrypto(CryptoUtil.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, memKey, enckek);
        } catch (Exception ex) {
            kek = null;
        } finally {
            if (memKey != null) Arrays.fill(memKey, (byte) 0);
        }
        return kek;
    }

    /**
     * The serial must be the one given to setKekKey(key, serial); unlike getKek(), this overload
     * prints the stack trace on failure.
     */
    public byte[] getKek(String serial) {
        byte[] kek = null;
        byte[] memKey = null;
        try {
            if (encKek == null || encKek.equals("")) throw new Exception("Not authenticate");
            if (rnd8 == null) throw new Exception("Application session cannot be null");
            byte[] enckek = CryptoUtil.base64Decode(encKek);
            if (enckek == null || enckek.length % 16 != 0) throw new Exception("Invalid key");
            memKey = generateMemKey(serial, rnd8);

            if (memKey == null) throw new Exception("Failed generate key");
            kek = CryptoUtil.aesCbcCrypto(CryptoUtil.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, memKey, enckek);
        } catch (Exception ex) {
            ex.printStackTrace();
            kek = null;
        } finally {
            if (memKey != null) Arrays.fill(memKey, (byte) 0);
        }
        return kek;
    }

    public String getKeyInfo() {
        // Maps null to "" so that setPin's "already set" test still works after setKeyInfo(null).
        if (keyInfo == null) return new String("");
        return keyInfo;
    }

    public int getRemainingTry() {
        return this.tryLeft;
    }

    public int getTryLimit() {
        return this.tryLimit;
    }

    protected void resetCounter() {
        this.tryLeft = this.tryLimit;
    }

    public void setAuthenticationInfo(String authinfo) {
        this.authenticationInfo = authinfo;
    }

    public void setKeyInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Sets up the secret once; it only proceeds while keyInfo is empty, and it leaves tryLeft
     * unchanged.
     */
    public boolean setPin(Object secret) {
        boolean ret = true;
        // The cast sits outside the try, so a non-String secret throws ClassCastException to the
        // caller; a null secret passes the cast and returns false below.
        String pin = (String) secret;
        byte[] key = null;
        try {
            // An existing keyInfo throws KeyGenerationException, so the catch calls revoke() and
            // returns false.
            if (!getKeyInfo().equals("")) throw new KeyGenerationException("Pin has roled");
            if (pin == null || rnd8 == null) return false;

            if (authenticationType == AuthenticationType.BIOMETRIC)
                key = generateKekKey(Build.SERIAL, pin, 9411);
            else if (authenticationType == AuthenticationType.FINGERPRINT)
                key = generateKekKey(Build.SERIAL, pin, 7814);
            else if (authenticationType == AuthenticationType.PIN)
                key = generateKekKey(Build.SERIAL, pin, 8911);
            else if (authenticationType == AuthenticationType.NONE)
                key = generateKekKey(Build.SERIAL, pin, 8911);

            String keyInf = generateKeyInfo(key);
            if (keyInf == null) return false;

            if (!setKekKey(key))
                throw new KeyGenerationException("Failed generate key");
            if (encKek == null || encKek.equals("")) return false;

            // keyInfo is written last, so every earlier false return leaves keyInfo empty.
            keyInfo = keyInf;
        } catch (KeyGenerationException e) {
            revoke();
            ret = false;
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }
        return ret;
    }

    public boolean setPin(Object secret, String serial) {
        boolean ret = true;
        String pin = (String) secret;
        byte[] key = null;
        try {

            if (!getKeyInfo().equals("")) throw new KeyGenerationException("Pin has roled");
            if (pin == null || rnd8 == null) return false;

            if (authenticationType == AuthenticationType.BIOMETRIC)
                key = generateKekKey(serial, pin, 9411);
            else if (authenticationType == AuthenticationType.FINGERPRINT)
                key = generateKekKey(serial, pin, 7814);
            else if (authenticationType == AuthenticationType.PIN || authenticationType == AuthenticationType.NONE)
                key = generateKekKey(serial, pin, 8911);

            String keyInf = generateKeyInfo(key);
            if (keyInf == null) return false;

            if (!setKekKey(key, serial))
                throw new KeyGenerationException("Failed generate key");
            if (encKek == null || encKek.equals("")) return false;

            keyInfo = keyInf;
        } catch (KeyGenerationException e) {
            revoke();
            ret = false;
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }

        return ret;
    }

    /**
     * Writes the same field as setTryLeft.
     */
    public void setRemainingTry(int remainingTry) {
        this.tryLeft = remainingTry;
    }

    public void setTryLeft(int tryLeft) {

        this.tryLeft = tryLeft;

    }

    /**
     * Changes only the value the next resetCounter copies; it does not touch the current tryLeft.
     */
    public void setTryLimit(int tryLimit) {

        this.tryLimit = tryLimit;

    }


}
