/*
 * Process-wide holder of one screen wake lock, which AudioKeyDevice takes on open and releases on
 * close. The lock exists only when the app's manifest requests WAKE_LOCK; otherwise keepAwake and
 * stopAwake do nothing. mIsAwake makes acquire and release alternate, so repeated keepAwake calls
 * never stack, and a single stopAwake releases the lock.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

public class ScreenLockHelper {
    private static ScreenLockHelper instance;
    private boolean mIsAwake;
    private PowerManager.WakeLock mWakeLock;

    private ScreenLockHelper(Context context) {
        if (hasPermission(context, "android.permission.WAKE_LOCK")) {
            mWakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(805306378, "");
            return;
        }
        System.out.println("need permission WAKE_LOCK.");
    }

    /**
     * The first caller's context builds the lock, and the contexts of later calls are ignored.
     */
    public static synchronized ScreenLockHelper getInstance(Context context) {
        ScreenLockHelper screenLockHelper;
        synchronized (ScreenLockHelper.class) {
            if (instance == null) {
                instance = new ScreenLockHelper(context);
            }
            screenLockHelper = instance;
        }
        return screenLockHelper;
    }

    /**
     * Looks only at the permissions the package requests in its manifest, not at whether they were
     * granted. A null argument, an unknown package or an empty list gives false.
     */
    public static boolean hasPermission(Context context, String permName) {
        if (context == null || permName == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 4096);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions == null || permissions.length <= 0) {
                return false;
            }
            for (int i = 0; i < permissions.length; i++) {
                if (permName.equals(permissions[i])) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A second call before stopAwake is a no-op, so a single release always balances the single
     * acquire.
     */
    public synchronized void keepAwake() {
        if (mWakeLock != null && !mIsAwake) {
            mWakeLock.acquire();
            mIsAwake = true;
        }
    }

    /**
     * Without a prior keepAwake this does nothing, so closing without opening is harmless.
     */
    public synchronized void stopAwake() {
        if (mWakeLock != null && mIsAwake) {
            mWakeLock.release();
            mIsAwake = false;
        }
    }
}
