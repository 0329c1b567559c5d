/*
 * Streams data to a minimum-size AudioTrack in buffer-sized chunks and leaves the track playing
 * after each send. The track is created in onCreate or onPrePlay and lives until onDestroy. onPlay
 * starts the track only if it is not already playing, then writes every chunk. Because onPostPlay
 * does nothing, the track keeps running between sends with no new data. One shared instance holds
 * the track.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioPlayerStreamMinBuf_NoStop implements IAudioPlayer {
    
    private static AudioPlayerStreamMinBuf_NoStop instance = null;
    private AudioTrack mAudioTrack;
    private int mPlayDataLen;
    /**
     * Platform minimum buffer size, also used as the chunk size in play.
     */
    private int mBufSize;
    private byte[] mPlayData;
    
    public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
    public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    public static int RATE = 44100;
    
    // 定义播放模式: 动态
    public static int MODE = AudioTrack.MODE_STREAM;
    
    private AudioPlayerStreamMinBuf_NoStop() {
    }
    
    public static synchronized AudioPlayerStreamMinBuf_NoStop getInstance() {
        if (instance == null) {
            instance = new AudioPlayerStreamMinBuf_NoStop();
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
        
        // Only the minimum is used; the data length has no effect on the size.
        mBufSize = bufSize;
        
        mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, rate, channel, format, mBufSize, MODE);
        // A track that failed to initialize is released, so init can build a new one.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            release();
            throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
        }
    }

    public void init() throws AudioKeyExcep {
        // Creates the track only when none exists; every later send reuses it.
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

    /**
     * The track is not stopped after play, so on the next send it is still running and
     * startPlaying skips its play call.
     */
    @Override
    public void onPostPlay() {
    }

    /**
     * Nothing is freed per send; the track lives until onDestroy.
     */
    @Override
    public void onPostSend() {}

    @Override
    public void onPrePlay(byte[] playData, int playDataLen) throws AudioKeyExcep {
        init();
    }

    public synchronized int play(byte[] mAudioData, int len) throws AudioKeyExcep {
        int ret = 0;
        // Empty data returns before the track is started.
        if (len == 0) {
            return 0;
        }
        log("play() - enter : bufSize=" + mBufSize + ",len=" + len);
        mPlayData = mAudioData;
        mPlayDataLen = len;

        // On the first send this starts the track; later sends find it already playing.
        startPlaying();
        
        ByteArrayInputStream mBuf = new ByteArrayInputStream(mPlayData, 0, mPlayDataLen);
        // With a 4096-byte minimum, 10000 bytes of data go out as 4096, 4096 and 1808.
        byte[] temp = new byte[mBufSize];
        int length;
        try {
            while ((length = mBuf.read(temp)) > 0) {
                log("play() - write : len=" + length);
                // In streaming mode each write blocks until its chunk is queued, so the loop keeps
                // pace with playback.
                ret = mAudioTrack.write(temp, 0, length);
                log("play() - write : return=" + ret);
                if (ret < 0) {
                    throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
                }
            }
        } catch (Exception e) {
            // Any exception, including the negative-write error above, becomes the write error
            // code; the stream is closed in every case.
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
        // Rebuilds the track if onDestroy released it.
        init();
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
            // Confirms that play took effect, and reports a start error if it did not.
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
