/*
 * Runs one exchange with an audio-connected key: it plays bytes through an AudioTrack-based
 * player, then reads the reply through the shared AudioRecorder singleton. A caller runs onCreate
 * once to start recording. Before each send it runs onPreSend, which takes audio focus, raises the
 * stream volume and builds the player chosen by PLAYER_TYPE on first use. It then runs send and
 * onPostSend. onDestroy frees player and recorder and hands back the volume and focus, using the
 * saved level and change count that setVolume and restoreVolume share.
 */
package drarivia.key.audio.sdk.comm;

import android.content.Context;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioManager;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.config.AudioKeyConfig;

public class AudioComm {
    
    private AudioManager mAudioMgr;
    private IAudioPlayer mPlayer = null;
    private AudioRecorder mRecord = null;
    private AudioManager.OnAudioFocusChangeListener mFocusListener = null;
    /**
     * Stream level read just before the latest volume change; restoreVolume sets it back.
     */
    private int mOldVolume;
    /**
     * Volume changes since the last restore: zero means nothing to restore, and one means the
     * level was raised once before.
     */
    private int mSetVolumeTimes = 0;
    
    /**
     * Player kind handed to AudioPlayerFactory; it is read only while mPlayer is still null.
     */
    public static int PLAYER_TYPE = AudioPlayerFactory.TYPE_STATIC;
    /** Debug logging of the sound exchange; off in this build. */
    public static final boolean DEBUG = false;
    /**
     * Fraction of the stream maximum to set, truncated to int: 1.0 of 15 gives 15, and 0.5 of 15
     * gives 7.
     */
    public static double SET_VOL_FACTOR = 1.0d;
    /**
     * When true, send adds trailing silence to every played buffer.
     */
    public static boolean PLAY_DATA_APPEND_0 = false;
    /**
     * Stream whose volume is adjusted and on which every player opens its AudioTrack.
     */
    public static int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private void abandonAudioFocus() {
        log("Exit abandonAudioFocus()");
        mAudioMgr.abandonAudioFocus(mFocusListener);
    }

    private static void log(String msg) {
    }

    private void requestAudioFocus() {
        // One listener per session, so the single abandon at onDestroy releases the focus.
        if (mFocusListener == null) mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                // Any kind of focus loss is only logged; playback goes on.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                {
                    log("Loss Audio Focus - " + focusChange);
                }
            }
        };

        int ret = mAudioMgr.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || ret == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            log("Get Audio Focus");
        }
    }
    
    private void restoreVolume() {
        log("Enter restoreVolume()");
        int cur = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
        // Only a level that setVolume changed, and so saved, is put back.
        if (mSetVolumeTimes > 0 && mOldVolume != cur) {
            mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, mOldVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        mSetVolumeTimes = 0;
    }

    private void setVolume() {
        int max = mAudioMgr.getStreamMaxVolume(AUDIO_STREAM_TYPE);
        int cur = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
        int toSetVol = (int) (max * SET_VOL_FACTOR);
        log("Volume ==== max:" + max + ", cur:" + cur);
        if (cur != toSetVol) {
        	int flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        	// On the second change the level was raised once already and has dropped below max
        	// again, so the user is asked by toast to keep media volume at maximum, and the system
        	// volume UI is shown instead of changing silently.
        	if (mSetVolumeTimes == 1 && cur < max) {
        		AudioKeyDevice.toastOnUIThread("为保证通讯速度，请您把媒体音量调到最大");
        		log("Volume ---- cur:" + cur);
        		flag = AudioManager.FLAG_SHOW_UI;
        	}
            mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, toSetVol, flag);
            // Each change overwrites the saved level, so restoreVolume returns to the level seen
            // before the latest raise.
            mOldVolume = cur;
            ++mSetVolumeTimes;
        }
    }

    /**
     * The recorder is initialized before recording starts and before its read thread begins.
     */
    public void onCreate() throws AudioKeyExcep {
        mRecord.init();
        mRecord.startRecording();
        mRecord.startReadThread();
    }

    /**
     * Player output stops first, then the recorder is freed, then the volume and focus taken in
     * onPreSend are handed back.
     */
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.onDestroy();
        }
        mRecord.release();
        restoreVolume();
        abandonAudioFocus();
    }

    public void onPostSend() {
        if (mPlayer != null) {
            mPlayer.onPostSend();
        }
    }

    /**
     * Must come before send, which uses mPlayer without a null check. Returns 0 or the player's
     * onCreate error code; mPlayer is already set when that error occurs, so a later call does not
     * retry onCreate.
     */
    public int onPreSend() {
        requestAudioFocus();
        setVolume();
        if (mPlayer == null) {
            // Configuration is applied once, just before the first player is built.
            AudioKeyConfig.setProperties();
            mPlayer = AudioPlayerFactory.createPlayer(PLAYER_TYPE);
            log("CreatePlayer() - type=" + PLAYER_TYPE);
            try {
                mPlayer.onCreate();
            } catch (AudioKeyExcep e) {
                return e.code;
            }
        }
        return 0;
    }

    /**
     * A null playData or zero playLen skips playback and only receives. A playback error returns
     * its code before any receiving. Success returns 0.
     */
    public int send(byte[] playData, int playLen, byte[] recvData, int[] recvLen, int msTimeout, int cancel) {
        if (playData != null && playLen > 0) {
            try {
                if (PLAY_DATA_APPEND_0) {
                    // pad the play data with 4096 trailing zero bytes
                    int newLen = playLen + 4096;
                    // For playLen 1000 this makes a 5096-byte array whose last 4096 bytes Java
                    // fills with zeros; bytes of playData past playLen are dropped.
                    byte[] newData = new byte[newLen];
                    System.arraycopy(playData, 0, newData, 0, playLen);
                    playData = newData;
                    playLen = newLen;
                }
                // Every player gets the same three steps: prepare the track, write the data, then
                // a post-play step that stops some players and does nothing for others.
                mPlayer.onPrePlay(playData, playLen);
                mPlayer.onPlay(playData, playLen);
                mPlayer.onPostPlay();
            } catch (AudioKeyExcep e) {
                e.printStackTrace();
                return e.code;
            }
        }
        if (recvData == null || recvLen == null) {
            log("recv --- error --- recvData == null || recvLen == null");
            // Missing receive buffers are reported as no wave, even when playback succeeded.
            return AudioCommErr.ERR_AUDIO_NO_WAVE;
        } else {
            try {
                // The recorder is set up and started again for each receive, before recv fills
                // recvData.
                mRecord.init();
                mRecord.startRecording();
                mRecord.startReadThread();
                mRecord.recv(recvData, recvLen, msTimeout, cancel);
                return 0;
            } catch (AudioKeyExcep e) {
                e.printStackTrace();
                return e.code;
            }
        }
    }
    
    /**
     * Only the audio service and the recorder singleton are taken here; the player is built later,
     * in onPreSend.
     */
    public AudioComm(Context ctx) {
        mAudioMgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mRecord = AudioRecorder.getInstance();
        mSetVolumeTimes = 0;
    }
}
