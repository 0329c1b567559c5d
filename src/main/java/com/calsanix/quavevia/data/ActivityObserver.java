package com.calsanix.quavevia.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.exception.QuaveviaException;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings store: the push token, the reset flag and the ids of accounts removed by push
 * while the app was closed. It also loads the components from the accounts file.
 */
public class ActivityObserver {
    private static final String PREFERENCES = "QUAVEVIA_SETTINGS";
    private static final String KEY_TOKEN = "REGISTRATION_ID";
    private static final String KEY_RESET_REQUIRED = "RESET_REQUIRED";
    private static final String KEY_REMOVED_ACCOUNTS = "REMOVED_ACCOUNT_IDS";

    private final Context context;
    private final SharedPreferences preferences;

    public ActivityObserver(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Components holding the device authentication of the accounts file; without a file, none.
     */
    public AppComponents load() throws QuaveviaException {
        if (!Utils.isFileExist(context.getFilesDir().getPath() + "/" + ApprovalConstants.configFileName, false))
            return new AppComponents();
        String serial = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE)
                .getString("BUILDSERIAL_UNIQUE_ID", null);
        try {
            CompleteEntity entity = serial != null
                    ? new FileSystem().getAccountsFromFile(ApprovalConstants.configFileName, serial, context)
                    : new FileSystem().getAccountsFromFile(ApprovalConstants.configFileName, context);
            return new AppComponents(new AuthenticationModule(entity.getDeviceAuthentication()));
        } catch (Exception e) {
            throw new QuaveviaException(20000, e.getMessage(), e);
        }
    }

    public void saveToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getRegistrationId() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public void setResetRequired(boolean resetRequired) {
        preferences.edit().putBoolean(KEY_RESET_REQUIRED, resetRequired).apply();
    }

    public boolean isResetRequired() {
        return preferences.getBoolean(KEY_RESET_REQUIRED, false);
    }

    /**
     * Removes the accounts file and the stored settings.
     */
    public void clearData() {
        context.deleteFile(ApprovalConstants.configFileName);
        preferences.edit().clear().apply();
    }

    /**
     * Keeps the id of an account removed while the app was closed, for the main screen to remove.
     */
    public void removeAccount(String accountId) {
        Set<String> ids = new HashSet<>(preferences.getStringSet(KEY_REMOVED_ACCOUNTS, new HashSet<String>()));
        ids.add(accountId);
        preferences.edit().putStringSet(KEY_REMOVED_ACCOUNTS, ids).apply();
    }

    public Set<String> getAccountIds() {
        return preferences.getStringSet(KEY_REMOVED_ACCOUNTS, null);
    }

    public void clearAccountIds() {
        preferences.edit().remove(KEY_REMOVED_ACCOUNTS).apply();
    }
}
