/*
 * Applies and later undoes audio settings for particular phone makers, chosen from
 * Build.MANUFACTURER or Build.BRAND and handed to the per-model classes in the effect package.
 * AudioKeyDevice calls set when it opens the device and restore when it closes it. In both methods
 * an Exception from a model handler is swallowed, so the caller carries on.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import drarivia.key.audio.sdk.effect.HM1;
import drarivia.key.audio.sdk.effect.HTCOneX;
import drarivia.key.audio.sdk.effect.HuaWeiMT7;
import drarivia.key.audio.sdk.effect.HuaWeiP6;
import drarivia.key.audio.sdk.effect.Mi2;
import drarivia.key.audio.sdk.effect.Mi2A;
import drarivia.key.audio.sdk.effect.Mi3;

public class AudioEffectSetting {
    private static void log(String msg) {
        AudioEffectSetting.class.getSimpleName();
    }

    /**
     * The branches mirror those in set, so each maker gets back what set changed for it.
     */
    public static void restore() {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                Mi2.restore();
                Mi2A.restore();
                Mi3.restore();
                HM1.restore();
            } else if (Build.MANUFACTURER.contains("HTC")) {
                HTCOneX.restore();
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                HuaWeiP6.restore();
                HuaWeiMT7.restore();
            } else if (Build.BRAND.equalsIgnoreCase("Coolpad")) {
                Mi2.restore();
            }
        } catch (Exception ignored) {
        }

    }

    public static void set(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This runs on every device and sits outside the try, so a failure here reaches the
        // caller.
        audioManager.unloadSoundEffects();
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                Mi2.set(context);
                Mi2A.set(audioManager);
                Mi3.set();
                HM1.set(audioManager);
            } else if (Build.MANUFACTURER.contains("HTC")) {
                HTCOneX.set(audioManager);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                HuaWeiP6.set(context);
                HuaWeiMT7.set(context);
            } else if (Build.BRAND.equalsIgnoreCase("Coolpad")) {
                Mi2.set(context);
            }
        } catch (Exception ignored) {
        }
    }
}
