/*
 * Builds the OCRA challenge message from the parsed suite and the caller's hex inputs, then passes
 * it to the inherited HMAC truncation in Otp. The constructor parses the suite once into
 * ocraOtpSuite and copies its algorithm, digit count and time step over the inherited defaults.
 * generateOcra then reads that same suite to size and fill the buffer, so the suite string decides
 * which inputs are used.
 */
package com.quavevia.module.otp;

import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.CryptoException;

class OcraOtp extends Otp {
    OcraSuite ocraOtpSuite = new OcraSuite();

    OcraOtp(String ocraSuite) {
        super("HmacSHA1", 8, 60);

        // The defaults stay only if parsing fails; a valid suite without a timestamp part sets
        // timeGap to 0, since the fresh suite's time is never set.
        if (ocraOtpSuite.parseSuite(ocraSuite)) {
            algorithm = ocraOtpSuite.getAlgorithm();
            digits = ocraOtpSuite.getDigits();
            timeGap = ocraOtpSuite.getTime();
        }
    }

    /**
     * Returns an empty string for an invalid suite, a crypto failure, or any other exception, such
     * as a null required input or a hex value longer than its slot overflowing buf.
     */
    String generateOcra(byte[] cipherOtpSeed, String otpCounter, String otpQuestion, String otpPassword, String otpSession,
                        String otpTimeStamp)
    {
        try
        {
            if (!ocraOtpSuite.isValidSuite())
                throw new Exception("Invalid otp suite");
            byte buf[] = null;
            int bufSize = 0;

            // suite length
            bufSize += ocraOtpSuite.getSuite().length();
            // zero byte separator after the suite
            bufSize += 1;
            if (ocraOtpSuite.isCounterInput())
                bufSize += 8;
            if (ocraOtpSuite.isQuestionInput())
                bufSize += 128;
            if (ocraOtpSuite.isPasswordInput())
                bufSize += ocraOtpSuite.getPasswordInputSize();
            if (ocraOtpSuite.isSessionInput())
                bufSize += ocraOtpSuite.getSessionInputSize();
            if (ocraOtpSuite.isTimestampInput())
              bufSize += 8;

            // For example, suite OCRA-1:HOTP-SHA1-6:QN08 gives 23 + 1 + 128 = 152 bytes.
            buf = new byte[bufSize];
            int i = 0;
            byte[] suiteBytes = ocraOtpSuite.getSuite().getBytes();

            System.arraycopy(suiteBytes,0, buf, i, suiteBytes.length);
            i += suiteBytes.length;
            buf[i] = 0;
            i += 1;

            if (ocraOtpSuite.isCounterInput()) {
                // Counter, password, session and timestamp are left-padded with zero digits to
                // their byte width, so counter 1A becomes eight bytes ending in 0x1A.
                while(otpCounter.length() < 8*2)
                    otpCounter = "0"+otpCounter;
                byte[] otpCounterBytes = Utils.hex2Bytes(otpCounter);
                System.arraycopy(otpCounterBytes, 0, buf, i, otpCounterBytes.length);
                i += otpCounterBytes.length;
            }
            if (ocraOtpSuite.isQuestionInput()) {
                // The question is padded on the right instead, so its hex digits stay at the start
                // of the 128-byte slot.
                while(otpQuestion.length() < 128*2)
                    otpQuestion += "0";
                byte[] otpQuestionBytes = Utils.hex2Bytes(otpQuestion);
                System.arraycopy(otpQuestionBytes, 0, buf, i, otpQuestionBytes.length);
                i += otpQuestionBytes.length;
            }
            if (ocraOtpSuite.isPasswordInput()) {
                while(otpPassword.length() < ocraOtpSuite.getPasswordInputSize()*2)
                    otpPassword = "0"+otpPassword;
                byte[] otpPasswordBytes = Utils.hex2Bytes(otpPassword);
                System.arraycopy(otpPasswordBytes, 0, buf, i, otpPasswordBytes.length);
                i += otpPasswordBytes.length;
            }
            if (ocraOtpSuite.isSessionInput()) {
                while(otpSession.length() < ocraOtpSuite.getSessionInputSize()*2)
                    otpSession = "0"+otpSession;
                byte[] otpSessionBytes = Utils.hex2Bytes(otpSession);
                System.arraycopy(otpSessionBytes, 0, buf, i, otpSessionBytes.length);
                i += otpSessionBytes.length;
            }
            if (ocraOtpSuite.isTimestampInput())
            {
                while(otpTimeStamp.length() < 8*2)
                    otpTimeStamp = "0"+otpTimeStamp;
                byte[] otpTimeStampBytes = Utils.hex2Bytes(otpTimeStamp);
                System.arraycopy(otpTimeStampBytes, 0, buf, i, otpTimeStampBytes.length);
                i += otpTimeStampBytes.length;
            }

            return generateOtp(cipherOtpSeed, buf);
        }
        catch (CryptoException ce) {
            return new String("");
        }
        catch (Exception e) { }

        return new String("");
    }

    /**
     * Returns the same instance this generator uses, not a copy.
     */
    OcraSuite getSuite()
    {
        return ocraOtpSuite;
    }
}
