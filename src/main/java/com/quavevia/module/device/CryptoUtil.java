/*
 * Static cryptographic helpers for the device module: Base64, AES-CBC through inherited native
 * routines, EC key generation and parsing, ECDH-derived AES encryption, ECDSA signing, HMAC and
 * hashing. A device EC key pair is stored as one Base64 string: the PKCS#8 private key and the
 * X.509 public key, each Base64-encoded and joined by "|", then AES-CBC encrypted under a
 * caller-supplied kek with ISO10126 padding. Each method that uses the stored pair first decrypts
 * and splits it, then rebuilds the needed key through KeyFactory. Checked JCA failures in the key,
 * signature and MAC helpers become CryptoException messages.
 */
package com.quavevia.module.device;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.exception.KeyGenerationException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;

/**
 * Declares only constants and static methods; it extends NativeFunc so the unqualified calls to
 * aesCryptoWithIv, generateSessionKey and decodeActivationCode resolve to inherited routines.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class CryptoUtil extends NativeFunc {
	/**
	 * Mode values passed through aesCbcCrypto to the inherited AES routine.
	 */
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;

	/**
	 * Padding selectors, also passed through unchanged; the stored key pair and the ECDH helpers
	 * always use PADDING_ISO10126.
	 */
	public static final int NO_PADDING = 0;
	public static final int PADDING_ZERO = 1;
	public static final int PADDING_ISO10126 = 2;

	/**
	 * Hash selectors handed as-is to NativeFunc.hash by hash().
	 */
	public static final int SHA1 = 1;
	public static final int SHA256 = 2;

	/**
	 * JCA Mac algorithm names meant for the hmacId argument of hmac().
	 */
	public static final String HMAC_SHA1 = "HmacSHA1";
	public static final String HMAC_SHA256 = "HmacSHA256";
	public static final String HMAC_SHA512 = "HmacSHA512";

	/**
	 * Only the first 8 decoded bytes of the QR code are used, as a String built with the platform
	 * charset; e.g. 12 decoded bytes keep bytes 0 to 7, and 5 bytes throw "QR Code Invalid".
	 */
	public static byte[] genSessionKey(String encryptedQRCode, String secretCode) throws CryptoException {
		byte[] encryptedQRCodeBytes = base64Decode(encryptedQRCode);
		byte[] qrcode;
		if (encryptedQRCodeBytes.length >= 8) {
			qrcode = new byte[8];
			System.arraycopy(encryptedQRCodeBytes, 0, qrcode, 0, 8);
		} else throw new CryptoException("QR Code Invalid");

		// A KeyGenerationException from the inherited generator is reported as CryptoException
		// without its cause.
		try {
			return generateSessionKey(secretCode, new String(qrcode));
		} catch (KeyGenerationException e) {
			throw new CryptoException("Failed to generate key");
		}
	}

	/* ***** BASE64 ***** */
	public static String base64Encode(byte[] data) {
		// Flag 0 is Base64.DEFAULT, which wraps lines, so newlines are stripped to give one
		// unbroken string.
		return Base64.encodeToString(data, 0).replaceAll("\n", "");
	}

	/**
	 * Same newline stripping, but with the URL-safe alphabet ('-' and '_' instead of '+' and '/').
	 */
	public static String base64EncodeWebSave(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE).replaceAll("\n", "");
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, 0);
	}

	/* ***** AES ***** */
	public static byte[] aesCbcCrypto(int cryptoMode, int padding, byte[] key, byte[] data) throws CryptoException {
		// The full key and data arrays, with their lengths, go to the inherited aesCryptoWithIv;
		// callers here treat a null result as failure.
		return aesCryptoWithIv(cryptoMode, padding, key, key.length, data, data.length);
	}

	/* ***** ECDSA ***** */
	public static String getEncodedPublicKey(byte[] kek, String encryptedKeyPair) throws CryptoException {
		// Returns the Base64 of the stored public key's X.509 encoding, after parsing it through
		// KeyFactory so malformed bytes fail here.
		if (encryptedKeyPair.equals("")) {
			throw new CryptoException("Key not found");
		}

		String keyPairEnc = decryptKeyPair(encryptedKeyPair, kek);
		if (keyPairEnc.equals("")) {
			throw new CryptoException("Key not found");
		}

		// Limit -1 keeps trailing empty parts, so "priv|" still splits into two and "a|b|c" into
		// three; the Base64 alphabet has no '|', so only the separator produces a split.
		String[] sKeyPairEnc = keyPairEnc.split(Pattern.quote("|"), -1);
		if (sKeyPairEnc.length != 2) {
			throw new CryptoException("Invalid key");
		}

		byte[] publicKeyEnc = base64Decode(sKeyPairEnc[1]);
		return base64Encode(generatePublicKey("EC", publicKeyEnc).getEncoded());
	}

	/**
	 * strPublicKey is Base64 of an X.509 EC public key; returns false for a signature that does
	 * not match.
	 */
	public static boolean verifySignature(String strPublicKey, byte[] data, byte[] sign) throws CryptoException {
		if (strPublicKey == null || data == null || sign == null) {
			throw new CryptoException("Invalid parameter");
		}

		byte[] publicKeyBytes = base64Decode(strPublicKey);
		PublicKey publicKey = generatePublicKey("EC", publicKeyBytes);
		if (publicKey == null) {
			throw new CryptoException("Invalid parameter");
		}

		return verifyEcdsa(publicKey, data, sign);
	}

	/**
	 * The provider picks the curve for keySize; an unsupported size raises a runtime
	 * InvalidParameterException, which lands in the generic branch as "Unknown error".
	 */
	public static KeyPair generateEcdsaKeyPair(int keySize) throws CryptoException {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");

			SecureRandom random = new SecureRandom();
			keyPairGenerator.initialize(keySize, random);

			return keyPairGenerator.generateKeyPair();

		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid parameter", e);
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * Uses a fresh BouncyCastle provider instance passed directly, so nothing is registered
	 * globally; curveName must be a name known to ECNamedCurveTable.
	 */
	public static KeyPair generateEcdhKeyPair(String curveName) throws CryptoException {
		BouncyCastleProvider provider = new BouncyCastleProvider();
		try {
			ECNamedCurveParameterSpec ecNamedCurveParameterSpec = ECNamedCurveTable.getParameterSpec(curveName);
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", provider);
			SecureRandom random = new SecureRandom();
			keyPairGenerator.initialize(ecNamedCurveParameterSpec, random);
			return keyPairGenerator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm");
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException("Invalid parameter");
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * pubKey must be X.509 SubjectPublicKeyInfo bytes, as produced by PublicKey.getEncoded().
	 */
	public static PublicKey generatePublicKey(String algorithmId, byte[] pubKey) throws CryptoException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithmId);
			return keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
		} catch (InvalidKeySpecException e) {
			throw new CryptoException("Invalid parameter", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm", e);
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * privKey must be PKCS#8 bytes, as produced by PrivateKey.getEncoded().
	 */
	public static PrivateKey generatePrivateKey(String algorithmId, byte[] privKey) throws CryptoException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithmId);
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privKey));
		} catch (InvalidKeySpecException e) {
			throw new CryptoException("Invalid parameter", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm", e);
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * Runs one ECDH phase and derives the secret with the X9.63 single-pass SHA-1 KDF scheme;
	 * requesting it under the AES-256-CBC identifier makes the derived key suited to that cipher.
	 * Swapping the two parties' private and public keys yields the same secret, which is what lets
	 * ecdhEncryptData and ecdhDecryptData pair up.
	 */
	@SuppressLint("TrulyRandom")
	private static SecretKey generateSharedSecret(PrivateKey privateKey, PublicKey publicKey) throws CryptoException {
		try {
			BouncyCastleProvider provider = new BouncyCastleProvider();
			KeyAgreement keyAgreement = KeyAgreement.getInstance(
					X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme.getId(), provider);
			keyAgreement.init(privateKey);
			keyAgreement.doPhase(publicKey, true);
			return keyAgreement.generateSecret(NISTObjectIdentifiers.id_aes256_CBC.getId());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm");
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key");
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * Produces the stored format read back by decryptKeyPair; the joined string is pure Base64
	 * plus '|', so getBytes gives the same bytes under any ASCII-compatible charset.
	 */
	public static String encryptKeyPair(KeyPair keyPair, byte[] kek) throws CryptoException {
		String keyPairStr;

		if (keyPair == null || kek == null) {
			throw new CryptoException("Invalid parameter");
		}

		keyPairStr = base64Encode(keyPair.getPrivate().getEncoded()) + "|" + base64Encode(keyPair.getPublic().getEncoded());

		byte[] keyPairResult = aesCbcCrypto(ENCRYPT_MODE, PADDING_ISO10126, kek, keyPairStr.getBytes());
		if (keyPairResult == null) {
			throw new CryptoException("Failed encode key");
		}

		return base64Encode(keyPairResult);
	}

	/**
	 * Returns the plaintext "privB64|pubB64" string; callers check it for emptiness and split it.
	 */
	private static String decryptKeyPair(String keyPairEnc, byte[] kek) throws CryptoException {
		if (keyPairEnc == null || kek == null) {
			throw new CryptoException("Invalid parameter");
		}

		// cek keyPairLength
		byte[] keyPairEncByte = base64Decode(keyPairEnc);

		// Ciphertext must be whole 16-byte AES blocks; e.g. 48 bytes pass and 50 are rejected
		// before any decryption.
		if (keyPairEncByte == null || keyPairEncByte.length % 16 != 0) {
			throw new CryptoException("Invalid key pair");
		}

		byte[] keyPair = aesCbcCrypto(DECRYPT_MODE, PADDING_ISO10126, kek, keyPairEncByte);
		if (keyPair == null) {
			throw new CryptoException("Crypto function failed");
		}

		return new String(keyPair);
	}

	/**
	 * Encrypts with a key shared between the stored private key and the peer public key sPublicKey
	 * (Base64 X.509); the peer decrypts with its own private key and this device's public key.
	 */
	public static byte[] ecdhEncryptData(byte[] kek, byte[] text, String sPublicKey, String encryptedKeyPair) throws CryptoException {
		if (encryptedKeyPair.equals("")) {
			throw new CryptoException("Key not found");
		}

		String keyPairEnc = decryptKeyPair(encryptedKeyPair, kek);
		if (keyPairEnc.equals("")) {
			throw new CryptoException("Key not found");
		}

		String[] sKeyPairEnc = keyPairEnc.split(Pattern.quote("|"), -1);
		if (sKeyPairEnc.length != 2) {
			throw new CryptoException("Invalid key");
		}

		byte[] privateKeyEnc = base64Decode(sKeyPairEnc[0]);
		PrivateKey privateKey = generatePrivateKey("EC", privateKeyEnc);
		PublicKey publicKey = generatePublicKey("EC", base64Decode(sPublicKey));

		// Index 0 of the stored pair is the private key; the public half is not needed for ECDH.
		return ecdhCbcCrypto(ENCRYPT_MODE, privateKey, publicKey, text, PADDING_ISO10126);
	}

	/**
	 * Mirror of ecdhEncryptData: same key unpacking and same shared secret, with DECRYPT_MODE.
	 */
	public static byte[] ecdhDecryptData(byte[] kek, byte[] text, String sPublicKey, String encryptedKeyPair) throws CryptoException {
		if (encryptedKeyPair.equals("")) {
			throw new CryptoException("Key not found");
		}

		String keyPairEnc = decryptKeyPair(encryptedKeyPair, kek);
		if (keyPairEnc.equals("")) {
			throw new CryptoException("Key not found");
		}

		String[] sKeyPairEnc = keyPairEnc.split(Pattern.quote("|"), -1);
		if (sKeyPairEnc.length != 2) {
			throw new CryptoException("Invalid key");
		}

		byte[] privateKeyEnc = base64Decode(sKeyPairEnc[0]);
		PrivateKey privateKey = generatePrivateKey("EC", privateKeyEnc);
		PublicKey publicKey = generatePublicKey("EC", base64Decode(sPublicKey));

		return ecdhCbcCrypto(DECRYPT_MODE, privateKey, publicKey, text, PADDING_ISO10126);
	}

	/**
	 * The derived secret's raw bytes become the AES key for aesCbcCrypto.
	 */
	public static byte[] ecdhCbcCrypto(int mode, PrivateKey privateKey, PublicKey publicKey, byte[] data, int padding) throws CryptoException {
		SecretKey sharedSecret = generateSharedSecret(privateKey, publicKey);
		return aesCbcCrypto(mode, padding, sharedSecret.getEncoded(), data);
	}

	/**
	 * Signs data with SHA-1 hashing under ECDSA; verifyEcdsa must use the same algorithm name for
	 * signatures to check.
	 */
	public static byte[] signEcdsa(PrivateKey privateKey, byte[] data) throws CryptoException {
		try {
			Signature ecdsaSign = Signature.getInstance("SHA1withECDSA");
			ecdsaSign.initSign(privateKey);
			ecdsaSign.update(data);
			return ecdsaSign.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm");
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key");
		} catch (SignatureException e) {
			throw new CryptoException("Unable to sign data", e);
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * A well-formed but wrong signature returns false; a malformed one raises SignatureException,
	 * reported as "Unable to verify".
	 */
	public static boolean verifyEcdsa(PublicKey publicKey, byte[] data, byte[] sign) throws CryptoException {
		try {
			Signature ecdsaVerify = Signature.getInstance("SHA1withECDSA");
			ecdsaVerify.initVerify(publicKey);
			ecdsaVerify.update(data);
			return ecdsaVerify.verify(sign);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm");
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key");
		} catch (SignatureException e) {
			throw new CryptoException("Unable to verify", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CryptoException("Unknown error", e);
		}
	}

	/**
	 * Signs with the stored private key (index 0 of the decrypted pair); the signature is checked
	 * with the matching public key from getEncodedPublicKey.
	 */
	public static byte[] signWithKey(byte[] kek, byte[] data, String encryptedKeyPair) throws CryptoException {
		if (encryptedKeyPair.equals("")) {
			throw new CryptoException("Key not found");
		}

		String keyPairEnc = decryptKeyPair(encryptedKeyPair, kek);
		if (keyPairEnc.equals("")) {
			throw new CryptoException("Key not found");
		}

		String[] sKeyPairEnc = keyPairEnc.split(Pattern.quote("|"), -1);
		if (sKeyPairEnc.length != 2) {
			throw new CryptoException("Invalid key");
		}

		byte[] privateKeyEnc = base64Decode(sKeyPairEnc[0]);
		PrivateKey privateKey = generatePrivateKey("EC", privateKeyEnc);

		return signEcdsa(privateKey, data);
	}

	/**
	 * hmacId names both the key spec and the Mac; an empty or null key makes SecretKeySpec throw
	 * IllegalArgumentException, reported as "Unknown error".
	 */
	public static byte[] hmac(String hmacId, byte[] key, byte[] data) throws CryptoException {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, hmacId);
			Mac mac = Mac.getInstance(hmacId);
			mac.init(secretKeySpec);
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Invalid algorithm");
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key");
		} catch (Exception e) {
			throw new CryptoException("Unknown error", e);
		}
	}

	public static byte[] hash(int hashId, byte[] data) throws CryptoException {
		// Passes hashId and the full data length unchanged to the native routine.
		return NativeFunc.hash(hashId, data, data.length);
	}

	/**
	 * The kek is fetched from dah and zeroed in finally whether decoding succeeds or throws; if
	 * getKek itself fails, kek stays null and nothing is cleared.
	 */
	public static String[] decodeActivationCodeOfflineOtp(String otp, String activationCode, DeviceAuthentication dah) throws Exception {
		byte[] kek = null;

		try {
			/* OTP & Activation Code decode */
			kek = dah.getKek();
			return decodeActivationCode(otp, activationCode, kek);
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is rethrown unchanged after printing its stack trace.
			throw e;
		} finally {
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}
	}

	/**
	 * Same flow as the overload above, but the kek comes from dah.getKek(certificate).
	 */
	public static String[] decodeActivationCodeOfflineOtp(String otp, String activationCode, String certificate, DeviceAuthentication dah) throws Exception {
		byte[] kek = null;

		try {
			/* OTP & Activation Code decode */
			kek = dah.getKek(certificate);
			return decodeActivationCode(otp, activationCode, kek);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}
	}

	/**
	 * Two uppercase hex digits per byte, negative bytes shown unsigned; e.g. {0x0A, (byte) 0xFF}
	 * gives "0AFF", and an empty array gives "".
	 */
	protected static String byte2Hex(byte[] data) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("%02X", data[i]));
		}

		return buffer.toString();
	}
}
