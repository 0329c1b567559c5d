/*
 * Plays a whole buffer in one go from a static-mode AudioTrack sized to hold it. onPrePlay creates
 * the track for the data length, and onPlay writes every byte and then starts playback. onPostSend
 * releases the track, so the next send builds one for its own length. One shared instance holds
 * the track between these calls.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioPlayerStatic implements IAudioPlayer {
    
    private static AudioPlayerStatic instance = null;
    private AudioTrack mAudioTrack;
    /**
     * Length the track is sized for in init, then the length last played.
     */
    private int mPlayDataLen;
    private int mBufSize;
    private byte[] mPlayData;
    
    /**
     * 8-bit stereo at 44100 Hz, so one second of sound takes 88200 bytes.
     */
    public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
    public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    public static int RATE = 44100;
    public static int MODE = AudioTrack.MODE_STATIC;
    
    private AudioPlayerStatic() {
    }
    
    public static synchronized AudioPlayerStatic getInstance() {
        if (instance == null) {
            instance = new AudioPlayerStatic();
        }
        return instance;
    }

    private static void log(String msg) {
    }

    private void initTrack() throws AudioKeyExcep {
        initTrack(RATE, CHANNEL, FORMAT);
    }
        
    private synchronized void initTrack(int rate, int channel, int format) throws AudioKeyExcep {
        int bufSize = AudioTrack.getMinBufferSize(rate, channel, format);
        // getMinBufferSize returns a negative error code when the rate, channel and format are not
        // supported.
        if (bufSize < 0) {
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
        }
        log("getMinBufferSize()=" + bufSize);
        // A static track must hold the whole clip, so the size is the larger of the platform
        // minimum and the data length: a minimum of 4000 with 20000 data bytes gives 20000.
        mBufSize = Math.max(bufSize, mPlayDataLen);
        
        mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, rate, channel, format, mBufSize, MODE);
        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            release();
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
        }
    }

    public void init(int dataLen) throws AudioKeyExcep {
        // An existing track is reused and dataLen is ignored; the release in onPostSend is what
        // lets the next send size a new track.
        if (mAudioTrack == null) {
            mPlayDataLen = dataLen;
            initTrack();
        }
    }

    /**
     * Nothing is set up here, because the data length is only known in onPrePlay.
     */
    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPlay(byte[] playData, int playDataLen) throws AudioKeyExcep {
        play(playData, playDataLen);
        
    }

    @Override
    public void onPostPlay() {}

    @Override
    public void onPostSend() {
        release();
    }

    @Override
    public void onPrePlay(byte[] playData, int playDataLen) throws AudioKeyExcep {
        init(playDataLen);
    }

    public synchronized int play(byte[] mAudioData, int len) throws AudioKeyExcep {
        int ret = 0;
        // Zero length returns before the track is touched.
        if (len == 0) {
            return 0;
        }
        log("play() - enter : bufSize=" + mBufSize + ",len=" + len);
        mPlayData = mAudioData;
        mPlayDataLen = len;
        try {
            log("play() - write : len=" + mPlayDataLen);
            // In static mode the data must be written before play, so write comes first.
            ret = mAudioTrack.write(mPlayData, 0, mPlayDataLen);
            log("play() - write : return=" + ret);
            if (ret < 0) {
                throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
            }
            mAudioTrack.play();
            return 0;
        } catch (Exception e) {
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
        }
    }

    public synchronized void release() {
        log("release() - null ? " + (mAudioTrack == null));
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Needs a created track, and stops it only when it is playing.
     */
    public void stopPlaying() {
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
        }
    }
}
