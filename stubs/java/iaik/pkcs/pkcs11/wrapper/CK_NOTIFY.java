/*
 * Stand-in for the IAIK PKCS#11 wrapper (old API, not served) that the audio token driver calls;
 * see InMemoryToken for the token it connects to.
 */
package iaik.pkcs.pkcs11.wrapper;

public interface CK_NOTIFY {
}
