/*
 * Defines integer error codes for the audio link, and checks that sort a code by comparing its
 * high-order bits with fixed prefixes or by matching it exactly.
 */
package drarivia.key.audio.sdk;

public class AudioCommErr {
    public static final int ERR_AUDIO_BAD_WAVE = 0x60030300;
    public static final int ERR_AUDIO_DEVICE_CLOSE = 0x60030F00;
    public static final int ERR_AUDIO_NO_WAVE = 0x60030200;
    public static final int ERR_AUDIO_PLAYER_INIT = 0x60030101;
    public static final int ERR_AUDIO_PLAYER_START = 0x60030102;
    public static final int ERR_AUDIO_PLAYER_WRITE = 0x60030103;
    public static final int ERR_AUDIO_RECORD_INIT = 0x60030111;
    public static final int ERR_AUDIO_RECORD_READ = 0x60030113;
    public static final int ERR_AUDIO_RECORD_START = 0x60030112;
    public static final int ERR_AUDIO_SYS_ERR = 0x60030100;
    public static final int ERR_PARAM_INVALID = 0x60010001;

    /**
     * err >> 4 drops the lowest hex digit, so this matches 0x60030100 to 0x6003010F: the three
     * player codes and also ERR_AUDIO_SYS_ERR.
     */
    public static boolean isAudioPlayerError(int err) {
        if ((err >> 4) != 100675600) {
            return false;
        }
        return true;
    }

    /**
     * Matches 0x60030110 to 0x6003011F, which are the three record codes.
     */
    public static boolean isAudioRecordError(int err) {
        if ((err >> 4) != 100675601) {
            return false;
        }
        return true;
    }

    /**
     * The top sixteen bits must be 0x6003, so this holds for every constant here except
     * ERR_PARAM_INVALID.
     */
    public static boolean isAudioSystemErrOrCommErr(int err) {
        if ((err >> 16) != 24579) {
            return false;
        }
        return true;
    }

    /**
     * Matches 0x60030100 to 0x600301FF, so the player codes and record codes count here as well.
     */
    public static boolean isAudioSystemError(int err) {
        if ((err >> 8) != 6292225) {
            return false;
        }
        return true;
    }

    public static boolean isCommError(int err) {
        if (err == ERR_AUDIO_NO_WAVE || err == ERR_AUDIO_BAD_WAVE) {
            return true;
        }
        return false;
    }
}
