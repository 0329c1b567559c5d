/*
 * Stand-in for the IAIK PKCS#11 wrapper (old API, not served) that the audio token driver calls;
 * see InMemoryToken for the token it connects to.
 */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {
    long CKA_CLASS = 0x0L;
    long CKA_TOKEN = 0x1L;
    long CKA_VALUE = 0x11L;
    long CKA_ID = 0x102L;
    long CKO_CERTIFICATE = 0x1L;
    long CKO_PRIVATE_KEY = 0x3L;
    long CKM_SHA1_RSA_PKCS = 0x6L;
    long CKU_USER = 1L;
    long CKR_PIN_INCORRECT = 0xA0L;
    long CKR_SESSION_HANDLE_INVALID = 0xB3L;
    long CKR_SLOT_ID_INVALID = 0x3L;
    long CKR_USER_NOT_LOGGED_IN = 0x101L;
    long CKR_OBJECT_HANDLE_INVALID = 0x82L;
    long CKR_MECHANISM_INVALID = 0x70L;
    long CKR_OPERATION_NOT_INITIALIZED = 0x91L;
    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
}
