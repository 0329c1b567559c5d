/*
 * Triple-DES helpers in CBC mode with PKCS5 padding, the decrypt side serving the config loader.
 * Both methods turn any failure, such as a bad key length, bad padding or a negative length, into
 * a null result.
 */
package drarivia.key.audio.sdk.config;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESede
{

	public static byte[] decrypt(byte[] key, byte[] value, int iValueLen)
	{
		try
		{
			// The IV is a fixed block of eight zero bytes, so encrypt and decrypt interoperate
			// only because both build it the same way.
			byte iv[] = new byte[8];
			SecretKeySpec skeySpec = new SecretKeySpec(key, "DESede");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher mDecryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			mDecryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
			return mDecryptCipher.doFinal(value, 0, iValueLen);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static byte[] encrypt(byte[] key, byte[] value, int iValueLen) {
		try {
			byte iv[] = new byte[8];
			SecretKeySpec skeySpec = new SecretKeySpec(key, "DESede");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher mEncryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			mEncryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
			// Padding rounds the output up to the next multiple of 8 and always adds at least one
			// byte: 20 input bytes give 24, and 16 also give 24.
			byte[] encryptBuff = mEncryptCipher.doFinal(value, 0, iValueLen);
			return encryptBuff;
		} catch (Exception e) {
			
		}
		return null;
	}

}
