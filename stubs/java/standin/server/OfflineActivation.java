/*
 * Stand-in for the vendor back-end's admin side: issues offline OTP activation codes in the
 * format that com.quavevia.module.device.NativeFunc.decodeActivationCode reads (see README).
 */
package standin.server;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class OfflineActivation {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An issued activation: the 28-digit code, its PIN, the OTP serial and the raw OTP seed. */
    public static final class Issued {
        public final String code;
        public final String pin;
        public final String serial;
        public final byte[] seed;

        Issued(String code, String pin, String serial, byte[] seed) {
            this.code = code;
            this.pin = pin;
            this.serial = serial;
            this.seed = seed;
        }
    }

    private OfflineActivation() {
    }

    public static Issued issue(long serial, String pin) throws Exception {
        byte[] pinKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec(pin.toCharArray(), "quavevia-activation".getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
        byte[] body = new byte[9];
        RANDOM.nextBytes(body);
        ByteBuffer.wrap(body).putInt((int) serial);
        byte[] check = hmac(pinKey, body);
        byte[] plain = Arrays.copyOf(body, 11);
        plain[9] = check[0];
        plain[10] = check[1];
        byte[] stream = hmac(pinKey, "seal".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < plain.length; i++)
            plain[i] ^= stream[i];
        String code = String.format("%028d", new BigInteger(1, plain));
        byte[] seedInput = new byte[4 + body.length];
        System.arraycopy("seed".getBytes(StandardCharsets.UTF_8), 0, seedInput, 0, 4);
        System.arraycopy(body, 0, seedInput, 4, body.length);
        return new Issued(code, pin, String.format("%010d", serial), Arrays.copyOf(hmac(pinKey, seedInput), 20));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
