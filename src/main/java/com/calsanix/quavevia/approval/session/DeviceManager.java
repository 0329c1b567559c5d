/*
 * Process-wide session facade over a Pkcs11Driver for one token. connect creates and initializes
 * the driver and stores the session handle, and every later call depends on both. After connect,
 * login authenticates with a PIN, loadTokenObjects caches the token's objects for hasCertificate
 * and getTokenObjects, sign uses the stored session, and logout closes the session and finalizes
 * the module. connect and login return 0 on success and a nonzero code on failure.
 */
package com.calsanix.quavevia.approval.session;

import android.content.Context;

import java.util.ArrayList;

public class DeviceManager
{

    private Pkcs11Driver driver;
    private ArrayList tokenObjects;
    private long sessionHandle;
    static private DeviceManager instance;
    
    private DeviceManager() {}

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public int connect(Context ctx) {
        if (driver == null) {
            driver = new Pkcs11Driver();
        }

        if (driver.initialize(ctx) == false) {
            return 21001;
        }

        // Only slots that hold a token are listed, and the first one is used; a null or empty list
        // gets its own return code.
        long[] slotList = driver.getSlotList(true);
        if (slotList == null || slotList.length <= 0) {
            return 21002;
        }

        sessionHandle = driver.openSession(slotList[0]);
        if (sessionHandle == 0) {
            return 21001;
        }
        return 0;
    }

    public int login(String pin) {
        if (driver.login(sessionHandle, Pkcs11Driver.userType, pin) == false) {
            return 21003;
        }
        return 0;
    }

    public byte[] sign(long id, int algoCode, byte[] data) {
        byte[] signData = driver.sign(sessionHandle, id, algoCode, data);
        return signData;
    }

    public ArrayList getTokenObjects() {
        // Shallow copy: callers can't change the cached list, but the TokenObject entries are
        // shared with it.
        ArrayList objects = new ArrayList(tokenObjects);
        return objects;
    }

    public boolean hasCertificate() {
        for (int i = 0; i < tokenObjects.size(); i++) {
            TokenObject obj = (TokenObject)tokenObjects.get(i);
            // An entry counts only if it has both a private-key handle and a certificate, which
            // findTokenObjects puts together in one TokenObject when the two share a CKA_ID.
            if ((obj.isOpen()) &&
                    (obj.hasCertificate())) {
                return true;
            }
        }
        return false;
    }

    public boolean loadTokenObjects() {
        // Replaces the cache on each call; a failed or empty search returns false.
        tokenObjects = driver.findTokenObjects(sessionHandle);

        if ((tokenObjects == null) || (tokenObjects.size() <= 0)) {
            return false;
        }
        return true;
    }

    public void logout() {
        driver.closeSession(sessionHandle);
        driver.finalizeModule();
    }

}
