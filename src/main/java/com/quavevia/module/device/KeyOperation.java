package com.quavevia.module.device;

import com.quavevia.module.account.Account;

import java.util.Arrays;

/**
 * Class that provide Account and Device key interchangeable feature
 * updateAccountKey, updateDeviceKey
 */

public class KeyOperation extends NativeFunc {
    /**
     * This method used to update account key
     *
     * @param oldDeviceAuthentication Device Authentication object
     * @param newDeviceAuthentication Device Authentication object
     * @param account                 Account object which holds account key, sign key and otp key
     * @return Return updated account object
     * @throws Exception
     */
    public final Account updateAccountKey(DeviceAuthentication oldDeviceAuthentication, DeviceAuthentication newDeviceAuthentication, Account account) throws Exception {
        // Both KEKs are zeroed in finally, even when re-encryption fails partway.
        byte[] oldKek = null;
        byte[] newKek = null;

        try {
            oldKek = oldDeviceAuthentication.getKek();
            newKek = newDeviceAuthentication.getKek();

            // Runs before the null check below, so a null OtpInfo throws NullPointerException
            // here, and an empty seed stops the operation.
            if (account.getOtpInfo().getCipherOtpSeed().equals("")) {
                throw new Exception("OTP Key can't null");
            }

            // Account keys are re-encrypted only for online accounts with both cipher keys
            // present; offline accounts get only the OTP seed.
            if (account.getAccountInfo() != null && !account.getAccountInfo().getCipherEncKey().isEmpty() && !account.getAccountInfo().getCipherSignKey().isEmpty() && account.getOtpInfo() != null && !(account.getAccountInfo().isOffline())) {

                if (!account.getAccountInfo().hasKey()) {
                    throw new Exception("This account doesn't have key");
                }

                // Both new values are computed before either is stored, so a failure in the second
                // leaves the account under the old KEK.
                String newEncryptedEncryptionCustAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getAccountInfo().getCipherEncKey());
                String newEncryptedSignatureCustAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getAccountInfo().getCipherSignKey());
                //Set it back to account
                account.getAccountInfo().setCipherEncKey(newEncryptedEncryptionCustAccountKey);
                account.getAccountInfo().setCipherSignKey(newEncryptedSignatureCustAccountKey);
            }

            // After the account keys are changed, a failure here leaves the account keys under the
            // new KEK and the OTP seed under the old one.
            if (account.getOtpInfo() != null && !account.getOtpInfo().getCipherOtpSeed().isEmpty()) {
                String newOTPApplicationAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getOtpInfo().getCipherOtpSeed());
                //Set it back to account
                account.getOtpInfo().setCipherOtpSeed(newOTPApplicationAccountKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (oldKek != null)
                Arrays.fill(oldKek, (byte) 0);
            if (newKek != null)
                Arrays.fill(newKek, (byte) 0);
        }

        return account;
    }

    /**
     * This method used to update device key
     *
     * @param oldDeviceAuthentication Device Authentication object
     * @param newDeviceAuthentication Device Authentication object
     * @param deviceInfo                 Device Info object which holds encrypted encryption key and encrypted signature key
     * @return Return updated device object
     * @throws Exception
     */
    public final DeviceInfo updateDeviceKey(DeviceAuthentication oldDeviceAuthentication, DeviceAuthentication newDeviceAuthentication, DeviceInfo deviceInfo) throws Exception {
        byte[] oldKek = null;
        byte[] newKek = null;

        try {
            // Checked before any KEK is fetched, so nothing sensitive is loaded for a device
            // without keys.
            if (!deviceInfo.hasDeviceKey())
                throw new Exception("No device key");

            oldKek = oldDeviceAuthentication.getKek();
            newKek = newDeviceAuthentication.getKek();

            // Both are computed before storing, so a failure leaves the device keys consistently
            // under the old KEK.
            String newEncryptedEncryptionDeviceKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, deviceInfo.getCipherEncKey());
            String newEncryptedSignatureDeviceKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, deviceInfo.getCipherSignKey());

            //Set it back to object
            deviceInfo.setCipherEncKey(newEncryptedEncryptionDeviceKey);
            deviceInfo.setCipherSignKey(newEncryptedSignatureDeviceKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (oldKek != null)
                Arrays.fill(oldKek, (byte) 0);
            if (newKek != null)
                Arrays.fill(newKek, (byte) 0);
        }

        return deviceInfo;
    }

    /**
     * This method used to update account key
     *
     * @param oldPin                  pin used to get both KEKs
     * @param oldDeviceAuthentication Device Authentication object
     * @param newDeviceAuthentication Device Authentication object
     * @param account                 Account object which holds account key, sign key and otp key
     * @return Return updated account object
     * @throws Exception
     */
    public final Account updateAccountKey(String oldPin, DeviceAuthentication oldDeviceAuthentication, DeviceAuthentication newDeviceAuthentication, Account account) throws Exception {
        byte[] oldKek = null;
        byte[] newKek = null;

        try {
            // The same old pin unlocks both the old and the new authentication.
            oldKek = oldDeviceAuthentication.getKek(oldPin);
            newKek = newDeviceAuthentication.getKek(oldPin);

            // Same ordering as the pinless version: a null OtpInfo throws here before the later
            // null checks.
            if (account.getOtpInfo().getCipherOtpSeed().equals("")) {
                throw new Exception("OTP Key can't null");
            }

            if (account.getAccountInfo() != null && !account.getAccountInfo().getCipherEncKey().isEmpty() && !account.getAccountInfo().getCipherSignKey().isEmpty() && account.getOtpInfo() != null && !(account.getAccountInfo().isOffline())) {

                if (!account.getAccountInfo().hasKey()) {
                    throw new Exception("This account doesn't have key");
                }

                String newEncryptedEncryptionCustAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getAccountInfo().getCipherEncKey());
                String newEncryptedSignatureCustAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getAccountInfo().getCipherSignKey());
                //Set it back to account
                account.getAccountInfo().setCipherEncKey(newEncryptedEncryptionCustAccountKey);
                account.getAccountInfo().setCipherSignKey(newEncryptedSignatureCustAccountKey);
            }

            if (account.getOtpInfo() != null && !account.getOtpInfo().getCipherOtpSeed().isEmpty()) {
                String newOTPApplicationAccountKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, account.getOtpInfo().getCipherOtpSeed());
                //Set it back to account
                account.getOtpInfo().setCipherOtpSeed(newOTPApplicationAccountKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (oldKek != null)
                Arrays.fill(oldKek, (byte) 0);
            if (newKek != null)
                Arrays.fill(newKek, (byte) 0);
        }

        return account;
    }

    /**
     * This method used to update device key
     *
     * @param oldPin                  pin used to get both KEKs
     * @param oldDeviceAuthentication Device Authentication object
     * @param newDeviceAuthentication Device Authentication object
     * @param deviceInfo                 Device Info object which holds encrypted encryption key and encrypted signature key
     * @return Return updated device object
     * @throws Exception
     */
    public final DeviceInfo updateDeviceKey(String oldPin, DeviceAuthentication oldDeviceAuthentication, DeviceAuthentication newDeviceAuthentication, DeviceInfo deviceInfo) throws Exception {
        byte[] oldKek = null;
        byte[] newKek = null;

        try {
            if (!deviceInfo.hasDeviceKey())
                throw new Exception("No device key");

            oldKek = oldDeviceAuthentication.getKek(oldPin);
            // The new KEK is also taken with the old pin.
            newKek = newDeviceAuthentication.getKek(oldPin);

            String newEncryptedEncryptionDeviceKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, deviceInfo.getCipherEncKey());
            String newEncryptedSignatureDeviceKey = updateEncData(oldKek, oldKek.length, newKek, newKek.length, deviceInfo.getCipherSignKey());

            //Set it back to object
            deviceInfo.setCipherEncKey(newEncryptedEncryptionDeviceKey);
            deviceInfo.setCipherSignKey(newEncryptedSignatureDeviceKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (oldKek != null)
                Arrays.fill(oldKek, (byte) 0);
            if (newKek != null)
                Arrays.fill(newKek, (byte) 0);
        }

        return deviceInfo;
    }
}
