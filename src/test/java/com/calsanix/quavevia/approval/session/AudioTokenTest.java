/*
 * Runs a token session against an in-memory PKCS#11 token: connect, a wrong-PIN login that must
 * return 21003, a right-PIN login that returns 0, then loading the token's objects. It ends with a
 * SHA1-with-RSA signature, verified with the public key of the loaded certificate.
 */
package com.calsanix.quavevia.approval.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Signature;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iaik.pkcs.pkcs11.wrapper.InMemoryToken;

@RunWith(RobolectricTestRunner.class)
public class AudioTokenTest {

    @Test
    public void pinLoginLoadsTheCertificateAndSignsWithItsKey() throws Exception {
        DeviceManager token = DeviceManager.getInstance();
        assertEquals(0, token.connect(RuntimeEnvironment.getApplication()));
        assertEquals(21003, token.login("87654321"));
        assertEquals(0, token.login(InMemoryToken.USER_PIN));
        assertTrue(token.loadTokenObjects());
        assertTrue(token.hasCertificate());
        // The first loaded object must hold both the certificate and the handle of the key that
        // signs.
        TokenObject credential = (TokenObject) ((List<?>) token.getTokenObjects()).get(0);
        byte[] data = "583920".getBytes();
        byte[] signature = token.sign(credential.getHandle(), Pkcs11Driver.algoCodeSha1Rsa, data);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(credential.getCertificate().getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        // Logs out so the token session does not stay open.
        token.logout();
    }
}
