/*
 * Round-trips the device crypto helpers between a client key pair kept encrypted under a
 * key-encryption key and a plain server pair, both on P-521. The client seals a request the server
 * opens, and the server seals a reply the client opens. A client signature must verify on the
 * request but not on other data.
 */
package com.quavevia.module.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void ecdhRequestAndSignedReplyRoundTrip() throws Exception {
        // 32-byte key that wraps the client key pair; every client-side call takes it together
        // with the encrypted pair.
        byte[] kek = new byte[32];
        KeyPair client = CryptoUtil.generateEcdhKeyPair("P-521");
        KeyPair server = CryptoUtil.generateEcdhKeyPair("P-521");
        String encryptedClientPair = CryptoUtil.encryptKeyPair(client, kek);
        String clientPublic = CryptoUtil.getEncodedPublicKey(kek, encryptedClientPair);
        String serverPublic = CryptoUtil.base64Encode(server.getPublic().getEncoded());
        byte[] request = "1700000000|acc-1|123456".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = CryptoUtil.ecdhEncryptData(kek, request, serverPublic, encryptedClientPair);
        // The server opens with its private key and the client's public key. As these two calls
        // use it, a first argument of 2 opens and 1, below, seals.
        byte[] opened = CryptoUtil.ecdhCbcCrypto(2, server.getPrivate(),
                CryptoUtil.generatePublicKey("EC", CryptoUtil.base64Decode(clientPublic)), sealed, 2);
        assertArrayEquals(request, opened);

        byte[] reply = CryptoUtil.ecdhCbcCrypto(1, server.getPrivate(), client.getPublic(), "1|ok".getBytes(StandardCharsets.UTF_8), 2);
        assertArrayEquals("1|ok".getBytes(StandardCharsets.UTF_8), CryptoUtil.ecdhDecryptData(kek, reply, serverPublic, encryptedClientPair));

        byte[] signature = CryptoUtil.signWithKey(kek, request, encryptedClientPair);
        assertTrue(CryptoUtil.verifySignature(clientPublic, request, signature));
        assertFalse(CryptoUtil.verifySignature(clientPublic, "tampered".getBytes(StandardCharsets.UTF_8), signature));
    }
}
