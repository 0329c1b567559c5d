/*
 * Keeps one process-wide wrapper around an audio key SDK handle: initAudioToken builds it once
 * from a Context and stores that context and its files directory in statics, and getInstance
 * returns null until then. The static moduelStart and moduelFinish forward to that instance and do
 * nothing when it is absent. isKeyPull reads the wired-headset state through the stored context,
 * so it also needs initAudioToken to have run first.
 */
package cfca.mobile.keydevice;

import android.content.Context;
import android.media.AudioManager;

import com.ft.key.audio.AudioKeyApi;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioToken {
    private static AudioToken instance = null;
    private AudioKeyApi mAudioKeyApi;
    private static Context mContext;
    private static AudioManager audioManager;
    public static boolean TEST_AS_LOCAL_APP = true;
    private static String filePath;

    private AudioToken(Context context) throws AudioKeyExcep {
        mContext = context;
        filePath = mContext.getFilesDir().toString();
        initPlugin(mContext);
        if (TEST_AS_LOCAL_APP) {

        }
    }

    public static String getFilesDir() {
        if (filePath != null) {
            return filePath;
        }
        return null;
    }

    public static synchronized AudioToken getInstance() {
        return instance;
    }

    /**
     * If the constructor throws, instance stays null, so a later call tries again.
     */
    public static synchronized void initAudioToken(Context context) throws AudioKeyExcep {
        if (instance == null) {
            instance = new AudioToken(context);
        }
    }

    private boolean initPlugin(Context context) throws AudioKeyExcep {
        mAudioKeyApi = new AudioKeyApi(context);
        mAudioKeyApi.init();
        return true;
    }

    public static int isKeyPull() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Returns 0 when a wired headset is reported as plugged in, and -1 otherwise.
        return audioManager.isWiredHeadsetOn() ? 0 : -1;
    }

    public void Release() {

    }

    public void ModuelFinish() {
        mAudioKeyApi.moduelFinish();
    }

    public void ModuelStart() throws AudioKeyExcep {
        mAudioKeyApi.moduelStart();
    }

    public String getSn() throws AudioKeyExcep {
        return mAudioKeyApi.getSerialNo(0, 0);
    }

    /**
     * Returns 1 when the start succeeds, -1 when the SDK throws, and 0 when no instance exists
     * yet.
     */
    public static int moduelStart() {
        int nReturn = 0;
        if (instance != null) {
            try {
                instance.ModuelStart();
                nReturn = 1;
            } catch (AudioKeyExcep audioKeyExcep) {
                audioKeyExcep.printStackTrace();
                nReturn = -1;
            }
        }
        return nReturn;
    }

    public static void moduelFinish() {
        if (instance != null) {
            instance.ModuelFinish();
        }
    }


}
