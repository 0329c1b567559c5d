/*
 * Stand-in for the IAIK PKCS#11 wrapper (old API, not served) that the audio token driver calls;
 * see InMemoryToken for the token it connects to.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

public class PKCS11Connector {
    /**
     * Connects to the audio token; the module path names the native driver, which the in-memory
     * token stands in for.
     */
    public static PKCS11 connectToPKCS11Module(String modulePath) throws IOException {
        return InMemoryToken.getInstance();
    }
}
