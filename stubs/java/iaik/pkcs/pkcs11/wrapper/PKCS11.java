/*
 * Stand-in for the IAIK PKCS#11 wrapper (old API, not served) that the audio token driver calls;
 * see InMemoryToken for the token it connects to.
 */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11 {
    void C_Initialize(Object args) throws PKCS11Exception;

    void C_Finalize(Object reserved) throws PKCS11Exception;

    void finalize() throws Throwable;

    long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

    long C_OpenSession(long slot, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception;

    void C_CloseSession(long session) throws PKCS11Exception;

    void C_Login(long session, long userType, char[] pin) throws PKCS11Exception;

    void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception;

    void C_FindObjectsFinal(long session) throws PKCS11Exception;

    void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    byte[] C_Sign(long session, byte[] data) throws PKCS11Exception;
}
