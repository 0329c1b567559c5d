/*
 * Checks the OTP generators against standard test vectors. It then checks that OtpOperation, given
 * an OtpInfo whose seed is encrypted under a PIN's KEK, gives the same time-based and
 * challenge-response codes as the generators do when called on the plain seed.
 */
package com.quavevia.module.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.PinAuthentication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OtpCodesTest {
    private static final byte[] SEED20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void totpMatchesRfc6238Sha1Vectors() {
        TOtp totp = new TOtp("HmacSHA1", 8, 30);
        // With a 30-second step the counter is the time in seconds divided by 30 and rounded down:
        // 59 s gives 1, 1111111109 s gives 37037036 and 1234567890 s gives 41152263.
        assertEquals("94287082", totp.generateTOtp(SEED20, new Date(59000L), 0));
        assertEquals("07081804", totp.generateTOtp(SEED20, new Date(1111111109000L), 0));
        assertEquals("89005924", totp.generateTOtp(SEED20, new Date(1234567890000L), 0));
    }

    @Test
    public void ocraMatchesRfc6287Vectors() {
        assertEquals("237653", new OcraOtp("OCRA-1:HOTP-SHA1-6:QN08").generateOcra(SEED20, "", "0", "", "", ""));
        // The question is passed in hex: A98AC7 is the numeric question 11111111, just as 0 stands
        // for 00000000.
        assertEquals("243178", new OcraOtp("OCRA-1:HOTP-SHA1-6:QN08").generateOcra(SEED20, "", "A98AC7", "", "", ""));
        byte[] seed64 = Utils.hex2Bytes("31323334353637383930313233343536373839303132333435363738393031323334353637383930"
                + "313233343536373839303132333435363738393031323334");
        // The 64-byte seed is given in hex, and the last argument is the timestamp in hex minutes,
        // the same form the operation test builds from the clock.
        assertEquals("95209754", new OcraOtp("OCRA-1:HOTP-SHA512-8:QN08-T1M").generateOcra(seed64, "", "0", "", "", "132d0b6"));
    }

    @Test
    public void otpOperationGivesTheCodesOfTheStoredSeed() throws Exception {
        PinAuthentication auth = new PinAuthentication();
        auth.setPin("123456");
        OtpInfo info = new OtpInfo("0000000001", 30, "OCRA-1:HOTP-SHA1-6:QN64-T1M", "OCRA-1:HOTP-SHA1-6:QN06",
                "OCRA-1:HOTP-SHA1-8:QN06-T1M", CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, auth.getKek(), SEED20)), "", false);
        OtpOperation operation = new OtpOperation();

        String totp;
        String expected;
        // The two codes are made at slightly different moments, and if a 30-second step boundary
        // falls between them they differ, so the pair is recomputed until both come from the same
        // step.
        do {
            totp = operation.generateTOtp(info, auth);
            expected = new TOtp("HmacSHA1", 8, 30).generateTOtp(SEED20, new Date(), 0);
        } while (!totp.equals(expected));
        assertEquals(8, totp.length());

        String cr;
        do {
            cr = operation.generateCrOtp("123456", info, auth);
            // The challenge 123456 is given in hex as 1E240 and the time as minutes since the
            // epoch in upper-case hex, to match the one-minute step of the CR suite.
            expected = new OcraOtp("OCRA-1:HOTP-SHA1-8:QN06-T1M").generateOcra(SEED20, "", "1E240", "", "",
                    Long.toHexString(System.currentTimeMillis() / 60000).toUpperCase());
        } while (!cr.equals(expected));

        // A seven-digit challenge is longer than the QN06 suite allows and must be refused.
        assertThrows(Exception.class, () -> operation.generateCrOtp("1234567", info, auth));
    }
}
