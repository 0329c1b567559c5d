/*
 * Generates one-time passwords from an OTP seed held encrypted in OtpInfo. Each public method
 * checks its arguments, gets a key-encryption key from DeviceAuthentication and Base64-decodes the
 * seed. That key is the default one, or the one picked by sGpaUuid in the overloads that take it.
 * The seed is then decrypted with AES-CBC and ISO10126 padding and handed either to OcraOtp for
 * challenge-response or signing codes, or to TOtp for time-based codes. Key and plain-seed arrays
 * are zero-filled in finally blocks whether generation returns or throws.
 */
package com.quavevia.module.otp;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.CryptoException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

public class OtpOperation {

	/**
	 * Shared OCRA path for the default key. The question length is checked against the suite's
	 * maximum before any conversion. The suite time must be positive because it becomes the
	 * divisor of the time step below.
	 */
	private String generateOcraOtp(String otpQuestion, String otpSeed, OcraOtp ocraOtp, DeviceAuthentication deviceAuthentication) throws Exception {

		if (otpQuestion == null || otpSeed == null || ocraOtp == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}
		if (!ocraOtp.getSuite().isValidSuite()) {
			throw new Exception ("Invalid Otp suite");
		}
		if (otpQuestion.length() > ocraOtp.getSuite().getMaxQuestionLength()) {
			throw new Exception ("Invalid challange code length");
		}
		if (ocraOtp.getSuite().getTime() <= 0) {
			throw new Exception ("Invalid Otp suite time");
		}

		byte[] kek = null;
		byte[] otpSeed2 = null;
		try { 			

			kek = deviceAuthentication.getKek(); 

			// Any CryptoException raised in this try block, for example from a key that does not
			// match the ciphertext, is rethrown as "Invalid seed" with the original as its cause.
			otpSeed2 = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpSeed));

			// The decimal question is re-encoded as uppercase hex, so "12345" becomes "3039". The
			// counter, password and session arguments are empty strings. The timestamp is epoch
			// milliseconds divided by the step in milliseconds, also in hex: at 90000 ms with a 30
			// s step, 90000 / 30000 = 3, which gives "3". A question that is not decimal throws
			// NumberFormatException, which this catch does not wrap.
			return ocraOtp.generateOcra(otpSeed2, "", (new String((new BigInteger(otpQuestion, 10)).toString(16))).toUpperCase(Locale.US), "", "", (new BigInteger("0" + (new Date()).getTime())).divide(new BigInteger("" + (ocraOtp.getSuite().getTime() * 1000))).toString(16).toUpperCase(Locale.US));

		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			// Clears the key and the decrypted seed so they do not stay in memory after the call;
			// null checks cover failures that happen before either array is assigned.
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed2 != null) { Arrays.fill(otpSeed2, (byte)0); }
		}
	}

	/**
	 * Same steps as the overload above, except the key-encryption key is looked up by sGpaUuid.
	 * sGpaUuid is not null-checked here and goes straight to getKek.
	 */
	private String generateOcraOtp(String otpQuestion, String otpSeed, String sGpaUuid, OcraOtp ocraOtp, DeviceAuthentication deviceAuthentication) throws Exception {


		if (otpQuestion == null || otpSeed == null || ocraOtp == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		if (!ocraOtp.getSuite().isValidSuite()) {
			throw new Exception ("Invalid Otp suite");
		}
		if (otpQuestion.length() > ocraOtp.getSuite().getMaxQuestionLength()) {
			throw new Exception ("Invalid challange code length");
		}
		if (ocraOtp.getSuite().getTime() <= 0) {
			throw new Exception ("Invalid Otp suite time");
		}

		byte[] kek = null;
		byte[] otpSeed2 = null;
		try { 			

			kek = deviceAuthentication.getKek(sGpaUuid);

			otpSeed2 = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpSeed));

			return ocraOtp.generateOcra(otpSeed2, "", (new String((new BigInteger(otpQuestion, 10)).toString(16))).toUpperCase(Locale.US), "", "", (new BigInteger("0" + (new Date()).getTime())).divide(new BigInteger("" + (ocraOtp.getSuite().getTime() * 1000))).toString(16).toUpperCase(Locale.US));

		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed2 != null) { Arrays.fill(otpSeed2, (byte)0); }
		}
	}



	/**
	 * Builds the OCRA generator from the challenge-response algorithm string. Suite validity,
	 * question length and time step are checked later, in generateOcraOtp.
	 */
	public String generateCrOtp(String otpQuestion, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception {  
		if (otpQuestion == null || otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		if (otpInfo.getOtpCrAlgo() == null) {
			throw new Exception ("Otp algorithm can't be null");
		}

		OcraOtp ocraOtp = new OcraOtp(otpInfo.getOtpCrAlgo());

		return generateOcraOtp(otpQuestion, otpInfo.getCipherOtpSeed(), ocraOtp, deviceAuthentication);
	}


	/**
	 * Challenge-response variant whose key is selected by sGpaUuid.
	 */
	public String generateCrOtp(String otpQuestion, String sGpaUuid, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception { 
		if (otpQuestion == null || otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		if (otpInfo.getOtpCrAlgo() == null) {
			throw new Exception ("Otp algorithm can't be null");
		}

		OcraOtp ocraOtp = new OcraOtp(otpInfo.getOtpCrAlgo());

		return generateOcraOtp(otpQuestion, otpInfo.getCipherOtpSeed(), sGpaUuid, ocraOtp, deviceAuthentication);
	}

	/**
	 * Uses the signing algorithm string but the same encrypted seed as the challenge-response
	 * methods, so only the suite differs between the two kinds of code.
	 */
	public String generateSignOtp(String otpQuestion, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception { 
		if (otpQuestion == null || otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		if (otpInfo.getOtpSignAlgo() == null) {
			throw new Exception ("Otp algorithm can't be null");
		}

		OcraOtp ocraOtp = new OcraOtp(otpInfo.getOtpSignAlgo());

		return generateOcraOtp(otpQuestion, otpInfo.getCipherOtpSeed(), ocraOtp, deviceAuthentication);
	}

	/**
	 * Signing variant whose key is selected by sGpaUuid.
	 */
	public String generateSignOtp(String otpQuestion, String sGpaUuid, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception { 
		if (otpQuestion == null || otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		if (otpInfo.getOtpSignAlgo() == null) {
			throw new Exception ("Otp algorithm can't be null");
		}

		OcraOtp ocraOtp = new OcraOtp(otpInfo.getOtpSignAlgo());

		return generateOcraOtp(otpQuestion, otpInfo.getCipherOtpSeed(), sGpaUuid, ocraOtp, deviceAuthentication);
	}

	/**
	 * Time-based code at the current clock. The challenge-response suite is parsed only to read
	 * the digit count, and a suite with zero or negative digits is rejected.
	 */
	public String generateTOtp(OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception {
		if (otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		OcraSuite ocraSuite = new OcraSuite(otpInfo.getOtpCrAlgo()); 

		if (!ocraSuite.isValidSuite() || ocraSuite.getDigits() <= 0) {
			throw new Exception ("Invalid otp length");
		} 

		byte[] kek = null;
		byte[] otpSeed = null;
		try { 

			kek = deviceAuthentication.getKek();

			otpSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));

			// The HMAC algorithm is fixed to HmacSHA1 whatever the suite says. The time gap is
			// unboxed with intValue, so OtpInfo must carry a non-null gap.
			TOtp tOtp = new TOtp("HmacSHA1", ocraSuite.getDigits(), otpInfo.getOtpTimeGap().intValue());

			return tOtp.generateTOtp(otpSeed, new Date(), 0);
		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed != null) { Arrays.fill(otpSeed, (byte)0); }
		}
	}

	/**
	 * Same as the overload above, but takes the instant from the caller, so a code for a fixed
	 * moment can be reproduced.
	 */
	public String generateTOtp(OtpInfo otpInfo, Date now, DeviceAuthentication deviceAuthentication) throws Exception {
		if (otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		OcraSuite ocraSuite = new OcraSuite(otpInfo.getOtpCrAlgo()); 

		if (!ocraSuite.isValidSuite() || ocraSuite.getDigits() <= 0) {
			throw new Exception ("Invalid otp length");
		} 

		byte[] kek = null;
		byte[] otpSeed = null;
		try { 

			kek = deviceAuthentication.getKek();

			otpSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));

			TOtp tOtp = new TOtp("HmacSHA1", ocraSuite.getDigits(), otpInfo.getOtpTimeGap().intValue());

			// The supplied instant is passed through unchanged; no null check is made on now.
			return tOtp.generateTOtp(otpSeed, now, 0);
		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed != null) { Arrays.fill(otpSeed, (byte)0); }
		}
	}

	/**
	 * Time-based code at the current clock, with the key selected by sGpaUuid.
	 */
	public String generateTOtp(String sGpaUuid, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws Exception {
		if (otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		OcraSuite ocraSuite = new OcraSuite(otpInfo.getOtpCrAlgo()); 

		if (!ocraSuite.isValidSuite() || ocraSuite.getDigits() <= 0) {
			throw new Exception ("Invalid otp length");
		} 

		byte[] kek = null;
		byte[] otpSeed = null;
		try { 
			kek = deviceAuthentication.getKek(sGpaUuid);

			otpSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));

			TOtp tOtp = new TOtp("HmacSHA1", ocraSuite.getDigits(), otpInfo.getOtpTimeGap().intValue());

			return tOtp.generateTOtp(otpSeed, new Date(), 0);
		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed != null) { Arrays.fill(otpSeed, (byte)0); }
		}
	}

	/**
	 * Time-based code for a caller-supplied instant, with the key selected by sGpaUuid; it
	 * combines the two overload axes above.
	 */
	public String generateTOtp(String sGpaUuid, OtpInfo otpInfo, Date now, DeviceAuthentication deviceAuthentication) throws Exception {
		if (otpInfo == null || deviceAuthentication == null) {
			throw new Exception ("Invalid parameter");
		}

		OcraSuite ocraSuite = new OcraSuite(otpInfo.getOtpCrAlgo()); 

		if (!ocraSuite.isValidSuite() || ocraSuite.getDigits() <= 0) {
			throw new Exception ("Invalid otp length");
		} 

		byte[] kek = null;
		byte[] otpSeed = null;
		try {
			kek = deviceAuthentication.getKek(sGpaUuid);

			otpSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));

			TOtp tOtp = new TOtp("HmacSHA1", ocraSuite.getDigits(), otpInfo.getOtpTimeGap().intValue());

			return tOtp.generateTOtp(otpSeed, now, 0);
		} catch (CryptoException ex) { throw new Exception ("Invalid seed", ex); } finally {
			// Zeroing happens here too, after the return value has been computed, so the returned
			// code does not depend on the cleared arrays.
			if (kek != null) { Arrays.fill(kek, (byte)0); } if (otpSeed != null) { Arrays.fill(otpSeed, (byte)0); }
		}
	}
}
