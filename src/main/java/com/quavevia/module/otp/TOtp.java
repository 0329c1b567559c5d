/*
 * Builds time-based one-time passwords from the number of whole time steps since startTime,
 * handing that counter to the inherited generateOtp.
 */
package com.quavevia.module.otp;

import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.CryptoException;

import java.util.Date;

class TOtp extends Otp {
	TOtp() {
		super();

	};

	TOtp(String key, int codeDigits, long startTime) {
		super(key, codeDigits, startTime);
	}

	String generateTOtp(byte[] key, Date currentTime, long startTime) {
		try {

			long timeCounter;
			String timeCounterString;
			String otp = null;

			if (currentTime == null || startTime < 0)
				throw new Exception("Invalid parameter");

			// If timeGap were 30, a currentTime of 95,000 ms with startTime 0 gives 95 / 30 = 3,
			// which is padded to sixteen hex digits, 0000000000000003, before conversion to bytes.
			timeCounter = (currentTime.getTime() / 1000 - startTime)
					/ timeGap;
			timeCounterString = Long.toHexString(timeCounter).toUpperCase();
			while (timeCounterString.length() < 16)
				timeCounterString = "0" + timeCounterString;
			otp = generateOtp(key, Utils.hex2Bytes(timeCounterString));

			return otp;
		}

		catch (CryptoException e) {
			return new String("");

		} catch (Exception e) {
			return new String("");

		}

	}

}
