/*
 * Computes a one-time code from an HMAC of the message with the seed, truncates it dynamically to
 * a 31-bit number, then keeps the low decimal digits, zero-padded. OcraOtp supplies the message
 * and overrides the algorithm and digit count, and any failure gives an empty string.
 */
package com.quavevia.module.otp;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.CryptoException;

class Otp {
    // Otp protected members
    protected int digits;
    protected long timeGap;
    protected String algorithm;

    // Otp private members
    private static final long DIGITS_POWER[] = {1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000L,10000000000L};

    Otp() {
        digits = 8;
        timeGap = 60;
        algorithm = "HmacSHA1";
    }

    Otp(String otpAlgorithm, int otpDigits, long otpTimeGap) {
        algorithm = otpAlgorithm;
        digits = otpDigits;
        timeGap = otpTimeGap;
    }

    protected String generateOtp(byte[] cipherOtpSeed, byte[] buf)
    {
        try
        {
            if (digits <= 0 || cipherOtpSeed == null)
                throw new Exception("Invalid parameter");

            if (!algorithm.equals("HmacSHA1") &&
                    !algorithm.equals("HmacSHA256") &&
                    !algorithm.equals("HmacSHA512"))
                throw new Exception("Invalid algorithm");

            byte[] hash = CryptoUtil.hmac(algorithm, cipherOtpSeed, buf);
            // put selected bytes into result int
            int offset = hash[hash.length - 1] & 0xf;

            // The low four bits of the last hash byte choose where four bytes are read, and
            // masking the first with 0x7f keeps the value non-negative.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) |
                    ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

            // For example, binary 1234567890 with 6 digits gives 567890, and a remainder of 4321
            // is padded to 004321.
            long otp = binary % DIGITS_POWER[digits];
            String result = Long.toString(otp);

            while (result.length() < digits)
                result = "0" + result;

            return result;
        }
        catch (CryptoException ce) {
            return new String("");
        }
        catch (Exception e) { }

        return new String("");
    }
}
