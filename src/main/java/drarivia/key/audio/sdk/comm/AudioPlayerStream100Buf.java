/*
 * Plays data through a streaming AudioTrack whose buffer is at least 100 KB and which stays open
 * across sends. onCreate or onPrePlay creates the track once. onPlay starts it and feeds the data
 * in buffer-sized chunks, and onPostPlay stops it afterward. Only onDestroy releases the track.
 * One shared instance holds it, so every caller shares its state.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioPlayerStream100Buf implements IAudioPlayer {
    
    private static AudioPlayerStream100Buf instance = null;
    private AudioTrack mAudioTrack;
    /**
     * Length of the data last passed to play.
     */
    private int mPlayDataLen;
    private int mBufSize;
    private byte[] mPlayData;
    
    public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
    public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    public static int RATE = 44100;
    public static int MODE = AudioTrack.MODE_STREAM;
    
    private AudioPlayerStream100Buf() {
    }
    
    public static synchronized AudioPlayerStream100Buf getInstance() {
        if (instance == null) {
            instance = new AudioPlayerStream100Buf();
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
        if (bufSize < 0) {
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
        }
        // At least 102400 bytes, about 1.16 s of 8-bit stereo at 44100 Hz (88200 bytes per
        // second), so most clips fit in one write.
        mBufSize = Math.max(bufSize, 100 * 1024);
        
        mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, rate, channel, format, mBufSize, MODE);
        // Any state other than initialized counts as failure; the half-built track is released so
        // a later init can try again.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            release();
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
        }
    }

    public void init() throws AudioKeyExcep {
        // Creates the track only when none exists; later calls keep it.
        if (mAudioTrack == null) initTrack();
    }

    @Override
    public void onCreate() throws AudioKeyExcep {
        init();
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPlay(byte[] playData, int playDataLen) throws AudioKeyExcep {
        play(playData, playDataLen);
        
    }

    @Override
    public void onPostPlay() {
        // Output stops after each play, and startPlaying restarts it on the next send.
        stopPlaying();
    }

    /**
     * The track stays open between sends.
     */
    @Override
    public void onPostSend() {}

    @Override
    public void onPrePlay(byte[] playData, int playDataLen) throws AudioKeyExcep {
        init();
    }

    public synchronized int play(byte[] mAudioData, int len) throws AudioKeyExcep {
        int ret = 0;
        if (len == 0) {
            return 0;
        }
        log("play() - enter : bufSize=" + mBufSize + ",len=" + len);
        mPlayData = mAudioData;
        mPlayDataLen = len;

        // Playback starts before the first write, so each chunk is played as it is written rather
        // than queued first.
        startPlaying();
        
        ByteArrayInputStream mBuf = new ByteArrayInputStream(mPlayData, 0, mPlayDataLen);
        // Each chunk is at most one buffer: 250000 bytes with a 102400-byte buffer go out as
        // 102400, 102400 and 45200.
        byte[] temp = new byte[mBufSize];
        int length;
        try {
            while ((length = mBuf.read(temp)) > 0) {
                log("play() - write : len=" + length);
                ret = mAudioTrack.write(temp, 0, length);
                log("play() - write : return=" + ret);
                if (ret < 0) {
                    throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
                }
            }
        } catch (Exception e) {
            // Any exception, including the negative-write error above, becomes the write error
            // code; the finally block closes the stream in every case.
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
        } finally {
            try {
                mBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public synchronized void release() {
        log("release() - null ? " + (mAudioTrack == null));
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public void startPlaying() throws AudioKeyExcep {
        // Rebuilds the track if it was released, calls play only when it is not already playing,
        // and then checks that playback really started.
        init();
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_START);
            }
        }
    }

    public void stopPlaying() {
        // Needs a created track, and stops it only when it is playing.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
        }
    }
}
