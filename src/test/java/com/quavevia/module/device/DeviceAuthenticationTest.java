/*
 * Checks the device-side key handling. A PIN-derived key can be rebuilt from its saved key info
 * and gives the same KEK. An accounts file saved with that PIN authentication reads back with its
 * account, key info and configuration. An offline activation code plus its PIN gives an OTP serial
 * and a seed stored encrypted under the KEK. Configuration is a process-wide singleton, so
 * settings made here stay in place for later code in the same run.
 */
package com.quavevia.module.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.server.OfflineActivation;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticationTest {

    @Test
    public void pinIsSetVerifiedAndWrongPinsCountDown() {
        PinAuthentication auth = new PinAuthentication();
        assertTrue(auth.setPin("123456"));
        assertNotEquals("", auth.getKeyInfo());
        auth.setTryLimit(3);
        auth.setTryLeft(3);

        // A second instance built only from the saved key info and the same try counts stands for
        // the PIN state after a reload; the KEK check at the end shows the key info alone rebuilds
        // the key once the right PIN is given.
        PinAuthentication loaded = new PinAuthentication();
        loaded.setKeyInfo(auth.getKeyInfo());
        loaded.setTryLimit(3);
        loaded.setTryLeft(3);
        assertFalse(loaded.authenticate("654321"));
        assertFalse(loaded.authenticate("000000"));
        // Two wrong PINs take the count from 3 to 2 to 1, and the right PIN then puts it back to
        // the limit of 3.
        assertEquals(1, loaded.getRemainingTry());
        assertTrue(loaded.authenticate("123456"));
        assertEquals(3, loaded.getRemainingTry());
        assertArrayEquals(auth.getKek(), loaded.getKek());
    }

    @Test
    public void accountsFileIsReadBackWithTheServerKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PinAuthentication auth = new PinAuthentication();
        auth.setPin("123456");
        AccountInfo info = new AccountInfo("acc-1", "alice", "Alice", "A", "Calsanix", "ID", false);
        // The 20-byte seed is encrypted under the KEK with mode 1 and base64-encoded as the stored
        // cipher seed; the offline test shows that mode 2 decrypts it again.
        OtpInfo otp = new OtpInfo("0000000001", 60, "OCRA-1:HOTP-SHA1-6:QN64-T1M", "OCRA-1:HOTP-SHA1-6:QN06",
                "OCRA-1:HOTP-SHA1-6:QN06-T1M", CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, auth.getKek(), new byte[20])), "", false);
        List<Account> accounts = new ArrayList<>();
        accounts.add(new Account(info, otp));
        Configuration config = Configuration.getInstance();
        config.setWebServiceUrl("http://127.0.0.1:1");
        assertTrue(new FileSystem().saveAccountsToFile(accounts, new DeviceInfo(), config, auth, "test.cfg", context));

        // Both server keys are blanked before the read, so the check below shows that after
        // reading, the sign key is again the app's default verify key from its resources rather
        // than empty.
        config.setServerSignPublicKey("");
        config.setServerEncPublicKey("");
        CompleteEntity read = new FileSystem().getAccountsFromFile("test.cfg", context);

        assertEquals(1, read.getAccounts().size());
        assertEquals("alice", ((Account) read.getAccounts().get(0)).getAccountInfo().getUsername());
        assertEquals(auth.getKeyInfo(), read.getDeviceAuthentication().getKeyInfo());
        assertEquals("http://127.0.0.1:1", Configuration.getInstance().getWebServiceUrl());
        assertEquals(context.getString(com.quavevia.module.R.string.default_server_verify_public_key),
                Configuration.getInstance().getServerSignPublicKey());
        assertTrue(Configuration.getInstance().isValid());
    }

    @Test
    public void offlineActivationCodeGivesSerialAndSeed() throws Exception {
        PinAuthentication auth = new PinAuthentication();
        auth.setPin("123456");
        OfflineActivation.Issued issued = OfflineActivation.issue(4242L, "8317");

        OtpInfo otp = new OtpService().getOfflineOtp(issued.code, issued.pin, auth);

        // The issued number 4242 comes back as the serial, padded with zeros to ten digits.
        assertEquals("0000004242", otp.getOtpSerialNumber());
        // Decrypting the stored cipher seed with mode 2 under the KEK must give back the seed the
        // issuer put into the code.
        assertArrayEquals(issued.seed, CryptoUtil.aesCbcCrypto(2, 2, auth.getKek(), CryptoUtil.base64Decode(otp.getCipherOtpSeed())));
        // A PIN one digit off must make the code unusable.
        assertThrows(Exception.class, () -> new OtpService().getOfflineOtp(issued.code, "8318", auth));
    }
}
