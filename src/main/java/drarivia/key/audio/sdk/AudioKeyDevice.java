/*
 * Static front end for an audio key device. openDevice stores the context, applies audio settings,
 * keeps the screen awake, loads the configuration and creates the AudioComm link. send is only
 * served while the device is open, and closeDevice reverses those steps. getP and setP save and
 * restore an int array as comma-separated text in a named preferences file, and they use the
 * context stored by openDevice, as closeDevice does. When the class loads, it writes one
 * device-info file to external storage.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.config.AudioKeyConfig;
import drarivia.key.audio.sdk.log.LogFile;

import java.io.File;
import java.util.Properties;

public class AudioKeyDevice {
    public static final String SDK_VERSION = "2015.01.09";
    /**
     * Set only by openDevice and never cleared. The other static methods read it.
     */
    public static Context mContext;

    private static AudioComm mComm;
    /**
     * Becomes true only after the link is fully built. closeDevice clears it before teardown, so a
     * send that fails meanwhile reports the device as closed.
     */
    private static boolean mIsDeviceOpen;
    public static boolean ENABLE_TOAST = true;
    /**
     * A single Toast is created lazily on the main thread and reused, so each message replaces the
     * previous text.
     */
    static Toast mToast;

    static {
        // Write device information once to a file on external storage
        StringBuilder sb = new StringBuilder();
        sb.append("BRAND:").append(Build.BRAND).append("\r\n");
        sb.append("MANUF:").append(Build.MANUFACTURER).append("\r\n");
        sb.append("MODEL:").append(Build.MODEL).append("\r\n");
        sb.append("Android:").append(Build.VERSION.SDK_INT).append(",").append(Build.VERSION.RELEASE).append("\r\n");
        sb.append("ID:").append(Build.ID).append("\r\n");
        sb.append("Incremental:").append(Build.VERSION.INCREMENTAL).append("\r\n");
        sb.append("------------------------------------------").append("\r\n");
        sb.append("SDK_VERSION:").append(SDK_VERSION).append("\r\n");
        byte[] buf = sb.toString().getBytes();

        File root = Environment.getExternalStorageDirectory();
        File logFile = new File(root, String.format("FT_AkeySDK_%s.txt", SDK_VERSION));
        if (!logFile.exists()) {
            LogFile.write(logFile, buf, 0, buf.length);
        }
    }

    /**
     * mComm is not nulled here, but a later openDevice replaces it.
     */
    public static void closeDevice() {
        mIsDeviceOpen = false;
        AudioEffectSetting.restore();
        ScreenLockHelper.getInstance(mContext).stopAwake();
        if (mComm != null) {
            mComm.onDestroy();
        }
    }

    /**
     * Fills p element by element, up to the shorter of p and the saved list. For example, a saved
     * "3,5" into an array of four sets p[0]=3 and p[1]=5 and leaves the rest as they were. Parsing
     * stops at the first bad entry, and an empty saved string changes nothing.
     */
    public static void getP(String namePrefix, int[] p) {
        if (p == null) {
            return;
        }
        SharedPreferences preferences = mContext.getSharedPreferences(namePrefix, Context.MODE_PRIVATE);
        String strp = preferences.getString("p", "");
        String[] ss = strp.split(",");
        if (ss != null && ss.length > 0) {
            try {
                for (int i = 0; i < p.length && i < ss.length; i++) {
                    p[i] = Integer.parseInt(ss[i]);
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean isDeviceMicLowEnergy() {
        return native_method_4() == 0;
    }

    private static void log(String msg) {
    }

    public static native int native_method_1(byte[] readBuf, int dataLen, int speedFlags, byte[] respBuf, int[] recvLen);

    public static native int native_method_2(Properties properties, byte[] seed);

    public static native void native_method_3();

    public static native int native_method_4();

    /**
     * Does nothing while the device is already open, so a second call keeps the first context. The
     * settings and the wake lock are applied before the link is built, and the flag is set only
     * after every step has succeeded.
     */
    public static void openDevice(Context context) throws AudioKeyExcep {
        if (!mIsDeviceOpen) {
            mContext = context;
            AudioEffectSetting.set(mContext);
            ScreenLockHelper.getInstance(mContext).keepAwake();
            try {
                AudioKeyConfig.loadProperties(mContext);
                mComm = new AudioComm(mContext);
                mComm.onCreate();
            } catch (Throwable e) {
                // The device stays closed, so what was applied for it is put back.
                AudioEffectSetting.restore();
                ScreenLockHelper.getInstance(mContext).stopAwake();
                throw e;
            }

            mIsDeviceOpen = true;
        }
    }

    /**
     * Synchronized, so only one exchange runs at a time. Returns 0 on success and otherwise the
     * link's error code.
     */
    public static synchronized int send(byte[] inBuf, int inByteLen, byte[] outBuf, int[] outByteLen, int outBufLen, int retry) {
        int r;

        if (!mIsDeviceOpen) {
            return AudioCommErr.ERR_AUDIO_DEVICE_CLOSE;
        }

        r = 0;
        // The pre-send and post-send hooks run only for a non-empty input buffer. A null or empty
        // inBuf goes straight to mComm.send, and onPostSend runs only when onPreSend returned 0.
        if (inBuf != null && inByteLen > 0) r = mComm.onPreSend();
        if (r == 0) {
            r = mComm.send(inBuf, inByteLen, outBuf, outByteLen, outBufLen, retry);
            if (inBuf != null && inByteLen > 0) mComm.onPostSend();
        }

        if (r == 0) {
            log("recvLen=" + (outByteLen == null ? "NULL" : String.valueOf(outByteLen[0])));
            return 0;
        }
        // If closeDevice ran during the exchange, the closed-device code takes precedence over the
        // link's own error.
        if (mIsDeviceOpen) {
            return r;
        }
        return AudioCommErr.ERR_AUDIO_DEVICE_CLOSE;
    }

    /**
     * Expects at least one element. {3,5,7} is stored as "3,5,7", which getP reads back. commit
     * writes the value before it returns.
     */
    public static void setP(String namePrefix, int[] p) {
        if (p == null) {
            return;
        }
        StringBuffer sb = new StringBuffer("" + p[0]);
        for (int i = 1; i < p.length; i++) {
            sb.append(',');
            sb.append(p[i]);
        }
        SharedPreferences preferences = mContext.getSharedPreferences(namePrefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("p", sb.toString());
        editor.commit();
    }

    /**
     * Posts to the main looper, so it can be called from any thread. It does nothing when there is
     * no context or toasts are disabled.
     */
    public static synchronized void toastOnUIThread(final String msg) {
        if (mContext == null || !ENABLE_TOAST) {
            return;
        }
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mToast == null) {
                        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
                    }
                    mToast.setText(msg);
                    mToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Dropping the cached toast makes the next message build a fresh one.
                    mToast = null;
                }
            }
        });
    }
}
