/*
 * Stand-in for the IAIK PKCS#11 wrapper (old API, not served) that the audio token driver calls;
 * see InMemoryToken for the token it connects to.
 */
package iaik.pkcs.pkcs11.wrapper;

public class PKCS11Exception extends Exception {
    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super("PKCS#11 error 0x" + Long.toHexString(errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
