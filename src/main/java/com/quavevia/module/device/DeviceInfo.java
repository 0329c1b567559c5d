/*
 * Holds a device's cipher signing key, cipher encryption key and registration id as strings, with
 * getters that return an empty string in place of null.
 */
package com.quavevia.module.device;

public class DeviceInfo {
    private String cipherSignKey;
    private String cipherEncKey;
    private String registrationId;

    public DeviceInfo() {
    }

    public DeviceInfo(String cipherSignKey, String cipherEncKey, String registrationId) {
        this.cipherSignKey = cipherSignKey;
        this.cipherEncKey = cipherEncKey;
        this.registrationId = registrationId;
    }

    /**
     * Callers can test against "" without a null check; each getter in this class does the same.
     */
    public String getCipherEncKey() {
        if (cipherEncKey != null) return cipherEncKey;
        else return new String("");
    }

    public String getCipherSignKey() {
        if (cipherSignKey != null) return cipherSignKey;
        else return new String("");
    }

    public String getRegistrationId() {
        if (registrationId != null) return registrationId;
        else return new String("");
    }

    /**
     * True only when both cipher keys are non-null and non-empty; registrationId is ignored.
     * Example: sign key "abc" with enc key "" gives false.
     */
    public boolean hasDeviceKey() {
        if (cipherSignKey != null && !cipherSignKey.equals("")
                && cipherEncKey != null && !cipherEncKey.equals(""))
            return true;
        else
            return false;
    }

    public void setCipherEncKey(String cipherEncKey) {
        this.cipherEncKey = cipherEncKey;
    }

    public void setCipherSignKey(String cipherSignKey) {
        this.cipherSignKey = cipherSignKey;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
