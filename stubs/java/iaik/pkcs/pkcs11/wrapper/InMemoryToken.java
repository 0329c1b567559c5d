/*
 * Stand-in for the audio token behind the PKCS#11 wrapper: one slot with a token present, a user
 * PIN (USER_PIN), one RSA private key and its self-signed X.509 certificate sharing a CKA_ID,
 * made when the token is first used and kept in memory. Signing is CKM_SHA1_RSA_PKCS.
 */
package iaik.pkcs.pkcs11.wrapper;

import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class InMemoryToken implements PKCS11, PKCS11Constants {
    public static final String USER_PIN = "12345678";
    static final long SLOT = 1L;
    static final long CERTIFICATE = 1L;
    static final long PRIVATE_KEY = 2L;
    private static final byte[] KEY_ID = {0x51, 0x56, 0x01};
    private static InMemoryToken instance;

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final Map<Long, Session> sessions = new HashMap<>();
    private long nextSession = 1;
    private boolean initialized;

    private static final class Session {
        boolean loggedIn;
        Deque<Long> found;
        long signKey;
    }

    public static synchronized InMemoryToken getInstance() {
        if (instance == null)
            instance = new InMemoryToken();
        return instance;
    }

    private InMemoryToken() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
            X509Principal name = new X509Principal("CN=Audio Token User, O=Quavevia");
            certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            certificateGenerator.setIssuerDN(name);
            certificateGenerator.setSubjectDN(name);
            certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
            certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
            certificateGenerator.setPublicKey(keyPair.getPublic());
            certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
            certificate = certificateGenerator.generate(keyPair.getPrivate());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Only C_Initialize reads this flag, so the other calls work before initialization, where a
     * PKCS#11 module returns CKR_CRYPTOKI_NOT_INITIALIZED.
     */
    public synchronized void C_Initialize(Object args) throws PKCS11Exception {
        if (initialized)
            throw new PKCS11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
        initialized = true;
    }

    public synchronized void C_Finalize(Object reserved) {
        initialized = false;
        sessions.clear();
    }

    public void finalize() {
    }

    /**
     * tokenPresent is ignored, and slot 1 is always listed.
     */
    public long[] C_GetSlotList(boolean tokenPresent) {
        return new long[]{SLOT};
    }

    /**
     * flags are not checked, whereas PKCS#11 refuses to open a session without CKF_SERIAL_SESSION.
     */
    public synchronized long C_OpenSession(long slot, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception {
        if (slot != SLOT)
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        sessions.put(nextSession, new Session());
        return nextSession++;
    }

    public synchronized void C_CloseSession(long session) throws PKCS11Exception {
        if (sessions.remove(session) == null)
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
    }

    /**
     * Login is kept per session here. In PKCS#11, logging in on one session logs in all of the
     * application's sessions with that token. A wrong user type also gives CKR_PIN_INCORRECT here,
     * where PKCS#11 gives CKR_USER_TYPE_INVALID.
     */
    public synchronized void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
        Session s = session(session);
        if (userType != CKU_USER || !Arrays.equals(USER_PIN.toCharArray(), pin))
            throw new PKCS11Exception(CKR_PIN_INCORRECT);
        s.loggedIn = true;
    }

    public synchronized void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        Session s = session(session);
        s.found = new ArrayDeque<>();
        for (long handle : new long[]{CERTIFICATE, PRIVATE_KEY}) {
            if (handle == PRIVATE_KEY && !s.loggedIn)
                continue;
            boolean matches = true;
            for (CK_ATTRIBUTE attribute : template) {
                Object value = attribute(handle, attribute.type);
                if (value instanceof byte[] ? !Arrays.equals((byte[]) value, (byte[]) attribute.pValue) : !value.equals(attribute.pValue))
                    matches = false;
            }
            if (matches)
                s.found.add(handle);
        }
    }

    /**
     * maxCount is ignored, and at most one handle comes back per call.
     */
    public synchronized long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
        Session s = session(session);
        if (s.found == null)
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        return s.found.isEmpty() ? new long[0] : new long[]{s.found.poll()};
    }

    public synchronized void C_FindObjectsFinal(long session) throws PKCS11Exception {
        session(session).found = null;
    }

    public synchronized void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        session(session);
        for (CK_ATTRIBUTE attribute : template)
            attribute.pValue = attribute(object, attribute.type);
    }

    public synchronized void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
        Session s = session(session);
        if (!s.loggedIn)
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        if (mechanism.mechanism != CKM_SHA1_RSA_PKCS)
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        if (key != PRIVATE_KEY)
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        s.signKey = key;
    }

    public synchronized byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
        Session s = session(session);
        if (s.signKey != PRIVATE_KEY)
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        s.signKey = 0;
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }
    }

    private Session session(long session) throws PKCS11Exception {
        Session s = sessions.get(session);
        if (s == null)
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        return s;
    }

    /**
     * An attribute this token does not hold, such as the private key's CKA_VALUE, throws
     * CKR_OBJECT_HANDLE_INVALID. In that case PKCS#11's C_GetAttributeValue reports
     * CKR_ATTRIBUTE_TYPE_INVALID or CKR_ATTRIBUTE_SENSITIVE instead.
     */
    private Object attribute(long handle, long type) throws PKCS11Exception {
        if (handle != CERTIFICATE && handle != PRIVATE_KEY)
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        if (type == CKA_TOKEN)
            return Boolean.TRUE;
        if (type == CKA_CLASS)
            return handle == CERTIFICATE ? CKO_CERTIFICATE : CKO_PRIVATE_KEY;
        if (type == CKA_ID)
            return KEY_ID.clone();
        if (type == CKA_VALUE && handle == CERTIFICATE) {
            try {
                return certificate.getEncoded();
            } catch (Exception e) {
                throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
            }
        }
        throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
    }
}
