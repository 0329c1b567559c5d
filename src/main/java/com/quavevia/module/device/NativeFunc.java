/*
 * Turns secrets into keys and uses them to seal data: PINs and codes go through PBKDF2, labelled
 * strings go through SHA-256 to make memory and config keys, and aesCryptoWithIv does the
 * encryption and decryption. decodeActivationCode unmasks an activation code with a PIN-derived
 * keystream and checks it. It then derives a 20-byte seed and returns it encrypted under the
 * caller's KEK, and updateEncData moves such a blob to a new KEK. The fingerprint methods must run
 * in order: createFingerprintKeyStore makes the keystore key, getCipherFingerprint builds a cipher
 * on it, and a user-unlocked cipher then seals or opens the PIN kept in authenticationInfo.
 */
package com.quavevia.module.device;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.exception.KeyGenerationException;
import com.quavevia.module.exception.QuaveviaException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivations and the AES core of the SDK.
 *
 * AES is CBC with a random 16-byte IV carried in front of the ciphertext. Keys from secrets are
 * PBKDF2-HMAC-SHA256 (256 bits). The offline activation code is described in the README.
 */
public class NativeFunc {
    /**
     * Shared by every PBKDF2 derivation here; changing it changes every derived key, so data
     * sealed under the old keys would not decrypt.
     */
    private static final int PBKDF2_ITERATIONS = 10000;
    /**
     * AES block size, and also the length of the prefix that each ciphertext carries.
     */
    private static final int IV_LENGTH = 16;
    private static final String FINGERPRINT_KEY_ALIAS = "quavevia_fingerprint";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Must match the CBC mode and PKCS7 padding that createFingerprintKeyStore restricts the key
     * to, or the keystore rejects cipher init.
     */
    private static final String FINGERPRINT_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * Fixed salt, so one activation PIN always yields the same key and keystream.
     */
    private static final String ACTIVATION_SALT = "quavevia-activation";
    /**
     * A 9-byte body plus a 2-byte check. 28 digits can exceed 11 bytes (10^28 is about 2^93), so
     * larger codes are rejected.
     */
    private static final int ACTIVATION_CODE_BYTES = 11;
    /**
     * One shared generator supplies every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Padding 0 selects NoPadding, which needs data in multiples of 16, and padding 2 selects
     * ISO10126; any other value throws. Only the first keyLen bytes of the key are used, so 16, 24
     * or 32 gives AES-128, 192 or 256. Example: 20 bytes with padding 2 give 32 cipher bytes plus
     * the 16-byte IV, 48 in all.
     */
    protected static byte[] aesCryptoWithIv(int mode, int padding, byte[] key, int keyLen, byte[] data, int dataLen) throws CryptoException {
        String transformation;
        if (padding == 0)
            transformation = "AES/CBC/NoPadding";
        else if (padding == 2)
            transformation = "AES/CBC/ISO10126Padding";
        else
            throw new CryptoException("Unsupported padding");
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, keyLen, "AES");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh IV for each call makes equal plaintexts encrypt differently; decryption
                // reads it back from the first 16 bytes.
                RANDOM.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                byte[] cipherText = cipher.doFinal(data, 0, dataLen);
                byte[] out = new byte[IV_LENGTH + cipherText.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
                return out;
            }
            // Any mode that is neither encrypt nor decrypt ends here. Input must be longer than
            // the IV, so 16 bytes or fewer throw.
            if (mode != Cipher.DECRYPT_MODE || dataLen <= IV_LENGTH)
                throw new CryptoException("Invalid parameter");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, dataLen - IV_LENGTH);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("AES operation failed", e);
        }
    }

    /**
     * hashId picks SHA-1 (20 bytes) or SHA-256 (32 bytes) from the CryptoUtil constants; only the
     * first dataLen bytes are digested.
     */
    protected static byte[] hash(int hashId, byte[] data, int dataLen) throws CryptoException {
        if (hashId != CryptoUtil.SHA1 && hashId != CryptoUtil.SHA256)
            throw new CryptoException("Invalid algorithm");
        try {
            MessageDigest digest = MessageDigest.getInstance(hashId == CryptoUtil.SHA1 ? "SHA-1" : "SHA-256");
            digest.update(data, 0, dataLen);
            return digest.digest();
        } catch (Exception e) {
            throw new CryptoException("Hash failed", e);
        }
    }

    /**
     * The same code and salt always give the same 32-byte key.
     */
    protected static byte[] generateSessionKey(String secretCode, String salt) throws KeyGenerationException {
        return pbkdf2(secretCode, salt.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes an offline activation code into the OTP serial and the OTP seed, the seed encrypted
     * under the KEK.
     * @param activationCode the 28-digit activation code, without dashes
     * @param activationPin the activation PIN issued with the code
     * @param kek the KEK of the authenticated device
     * @return serial number and base64 cipher seed
     */
    protected static String[] decodeActivationCode(String activationCode, String activationPin, byte[] kek) throws Exception {
        // Checked before the code, so a missing KEK is reported even when the code is malformed.
        if (kek == null)
            throw new KeyGenerationException("Not authenticate");
        if (activationCode == null || !activationCode.matches("[0-9]{28}") || activationPin == null || activationPin.isEmpty())
            throw new CryptoException("Invalid activation code");
        // toByteArray is minimal two's complement: a value whose top bit is set gets a leading
        // zero byte, and small values give fewer than 11 bytes.
        byte[] number = new BigInteger(activationCode).toByteArray();
        // Accepts up to 11 bytes, or 12 when the extra first byte is only the zero sign byte.
        // Example: 10^27 needs 90 bits, which is 12 bytes with a nonzero first byte, so it is
        // rejected.
        if (number.length > ACTIVATION_CODE_BYTES && number[0] != 0 || number.length > ACTIVATION_CODE_BYTES + 1)
            throw new CryptoException("Invalid activation code");
        byte[] sealed = new byte[ACTIVATION_CODE_BYTES];
        int copy = Math.min(number.length, ACTIVATION_CODE_BYTES);
        // Right-aligns the value in 11 bytes, so short values get leading zeros and a sign byte is
        // dropped. A 9-byte number lands at offsets 2 to 10.
        System.arraycopy(number, number.length - copy, sealed, ACTIVATION_CODE_BYTES - copy, copy);

        // A wrong PIN gives a different keystream and check key, so the check below fails except
        // by chance.
        byte[] pinKey = pbkdf2(activationPin, ACTIVATION_SALT.getBytes(StandardCharsets.UTF_8));
        byte[] seed = null;
        try {
            // The mask is the first 11 bytes of HMAC(pinKey, "seal"). It is the same for every
            // code under one PIN, and XOR removes it.
            byte[] stream = hmacSha256(pinKey, "seal".getBytes(StandardCharsets.UTF_8));
            byte[] plain = new byte[ACTIVATION_CODE_BYTES];
            for (int i = 0; i < ACTIVATION_CODE_BYTES; i++)
                plain[i] = (byte) (sealed[i] ^ stream[i]);
            // Bytes 0 to 8 are the body; bytes 9 and 10 must equal the first two bytes of the
            // body's HMAC.
            byte[] body = Arrays.copyOf(plain, 9);
            byte[] check = hmacSha256(pinKey, body);
            if (check[0] != plain[9] || check[1] != plain[10])
                throw new CryptoException("Invalid activation code or PIN");
            // The first 4 body bytes are read unsigned (0 to 4294967295) and printed as 10
            // zero-padded digits, e.g. 00 00 30 39 gives 0000012345.
            long serial = new BigInteger(1, Arrays.copyOf(body, 4)).longValue();
            byte[] seedInput = new byte[4 + body.length];
            System.arraycopy("seed".getBytes(StandardCharsets.UTF_8), 0, seedInput, 0, 4);
            System.arraycopy(body, 0, seedInput, 4, body.length);
            // HMAC of "seed" followed by the body, cut to 20 bytes; with ISO10126 padding and an
            // IV, the base64 covers 48 bytes.
            seed = Arrays.copyOf(hmacSha256(pinKey, seedInput), 20);
            return new String[]{String.format("%010d", serial),
                    CryptoUtil.base64Encode(aesCryptoWithIv(1, 2, kek, kek.length, seed, seed.length))};
        } finally {
            // Wiped on every exit, including a failed check, where seed is still null.
            Arrays.fill(pinKey, (byte) 0);
            if (seed != null)
                Arrays.fill(seed, (byte) 0);
        }
    }

    /**
     * The salt binds the key to serial and type joined by a colon, e.g. "A1" and 3 give "A1:3"; a
     * null serial becomes "null" in the salt.
     */
    protected byte[] generateKekKey(String serial, String secret, int typeConstant) throws KeyGenerationException {
        if (secret == null)
            throw new KeyGenerationException("Invalid parameter");
        return pbkdf2(secret, (serial + ":" + typeConstant).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Base64 of the HMAC of a fixed label under the KEK; a null KEK returns null rather than
     * throwing.
     */
    protected String generateKeyInfo(byte[] kek) throws KeyGenerationException {
        if (kek == null)
            return null;
        try {
            return CryptoUtil.base64Encode(hmacSha256(kek, "keyinfo".getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new KeyGenerationException("Failed generate key info");
        }
    }

    /**
     * 32 bytes of SHA-256 over "mem:serial:rnd8", the size of an AES-256 key.
     */
    protected byte[] generateMemKey(String serial, String rnd8) throws CryptoException {
        byte[] input = ("mem:" + serial + ":" + rnd8).getBytes(StandardCharsets.UTF_8);
        return hash(CryptoUtil.SHA256, input, input.length);
    }

    /**
     * The same scheme with a "config:" label, so equal input always gives the same 32-byte key.
     */
    protected byte[] generateConfigKey(String serialOrUserKey) throws CryptoException {
        byte[] input = ("config:" + serialOrUserKey).getBytes(StandardCharsets.UTF_8);
        return hash(CryptoUtil.SHA256, input, input.length);
    }

    /**
     * Decrypts under the old key and re-encrypts under the new one, both with ISO10126 padding.
     * The result has a fresh IV, and the plaintext is wiped rather than returned.
     */
    protected String updateEncData(byte[] oldKek, int oldLen, byte[] newKek, int newLen, String b64Cipher) throws CryptoException {
        byte[] cipherText = CryptoUtil.base64Decode(b64Cipher);
        byte[] plain = aesCryptoWithIv(2, 2, oldKek, oldLen, cipherText, cipherText.length);
        try {
            return CryptoUtil.base64Encode(aesCryptoWithIv(1, 2, newKek, newLen, plain, plain.length));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /* ***** Fingerprint: the PIN sealed by a key of the Android Keystore ***** */

    protected Boolean createFingerprintPin(FingerprintAuthentication fa, Cipher encryptCipher, String pin) throws KeyGenerationException {
        // encryptCipher must come from getCipherFingerprint in encrypt mode, already unlocked by
        // the user's fingerprint.
        if (pin == null || pin.isEmpty())
            throw new KeyGenerationException("Invalid pin");
        // This KEK, from the device serial, the PIN and type 7814, serves only to build keyInfo
        // and is wiped in finally.
        byte[] kek = generateKekKey(Build.SERIAL, pin, 7814);
        try {
            byte[] sealedPin = encryptCipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
            fa.keyInfo = generateKeyInfo(kek);
            // Stored as base64(IV):base64(sealed PIN). Base64 never contains a colon, so the later
            // split is unambiguous, and getCipherFingerprint reads the IV half for decryption.
            fa.authenticationInfo = CryptoUtil.base64Encode(encryptCipher.getIV()) + ":" + CryptoUtil.base64Encode(sealedPin);
        } catch (KeyGenerationException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyGenerationException("Failed seal pin");
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
        // fa.authenticate gets the plain PIN only after keyInfo and authenticationInfo are set.
        return fa.authenticate(pin);
    }

    protected Boolean authenticateFingerprintPin(FingerprintAuthentication fa, Cipher decryptCipher) throws KeyGenerationException {
        String pin;
        try {
            // Index 1 is the sealed PIN, and the cipher already holds the IV from index 0. Any
            // failure here, a missing part included, becomes KeyGenerationException.
            String[] parts = fa.authenticationInfo.split(":");
            pin = new String(decryptCipher.doFinal(CryptoUtil.base64Decode(parts[1])), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new KeyGenerationException("Failed open pin");
        }
        return fa.authenticate(pin);
    }

    /**
     * Because the key requires user authentication, it works only in a cipher that a fingerprint
     * scan has unlocked.
     */
    protected void createFingerprintKeyStore() throws KeyGenerationException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new KeyGenerationException("Failed create key store");
        }
    }

    protected Cipher getCipherFingerprint(int mode) throws KeyGenerationException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // Loading with null initialises the Android keystore; a missing alias gives a null
            // key, init then fails and is reported as KeyGenerationException.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(FINGERPRINT_KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance(FINGERPRINT_TRANSFORMATION);
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // Decryption needs the IV saved when the PIN was sealed, read through this cast
                // from the instance's own authenticationInfo.
                String info = ((DeviceAuthentication) this).authenticationInfo;
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(CryptoUtil.base64Decode(info.split(":")[0])));
            }
            return cipher;
        } catch (Exception e) {
            throw new KeyGenerationException("Failed get cipher");
        }
    }

    protected void deleteKeyStoreFingerprint() throws QuaveviaException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            // After this, getCipherFingerprint fails until createFingerprintKeyStore runs again.
            keyStore.deleteEntry(FINGERPRINT_KEY_ALIAS);
        } catch (Exception e) {
            throw new QuaveviaException(e.getMessage());
        }
    }

    private static byte[] pbkdf2(String secret, byte[] salt) throws KeyGenerationException {
        try {
            // Password chars, salt, 10000 iterations and 256 bits, so the encoded key is 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new KeyGenerationException("Failed generate key");
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
