/*
 * Plays a byte buffer through one shared AudioTrack in streaming mode, with a buffer sized to fit
 * the payload. The IAudioPlayer callbacks drive it: onPrePlay creates the track if none exists,
 * onPlay starts it and writes the whole buffer, and onPostPlay stops it. onPostSend or onDestroy
 * releases the track, so the next onPrePlay builds a new one. The buffer size comes from the
 * length passed to the first init after a release, so later, larger payloads reuse the old track.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioPlayerStreamVarBuf implements IAudioPlayer
{
	//----------------------------------------
	

	public static int RATE = 44100;
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
	public static int CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
	public static int MODE = AudioTrack.MODE_STREAM;

	//----------------------------------------
	
	private static AudioPlayerStreamVarBuf instance;

	//--------------------------
	
	private static void log(String s)
	{
	}
	
	/**
	 * Lazily creates the single instance; being synchronized on the class stops two callers from
	 * each building one.
	 */
	public static synchronized AudioPlayerStreamVarBuf getInstance()
	{
		if (instance == null)
		{
			instance = new AudioPlayerStreamVarBuf();
		}
		return instance;
	}
	
	private AudioTrack mAudioTrack;
	private int mBufSize;
	/**
	 * Length of the latest payload; initTrack reads it to size the buffer, and play overwrites it
	 * on each write.
	 */
	private int mPlayDataLen;
	
	//--------------------------
	
	private AudioPlayerStreamVarBuf()
	{
		
	}
	
	private void initTrack() throws AudioKeyExcep
	{
		initTrack(RATE, CHANNEL, FORMAT);
	}
	
	private synchronized void initTrack(int rate, int channelConfig, int audioFormat) throws AudioKeyExcep
	{
		int minSize = AudioTrack.getMinBufferSize(rate, channelConfig, audioFormat);
		// A negative result is an AudioTrack error code for an unsupported rate, channel or format
		// combination, so init fails before any track is built.
		if (minSize < 0)
		{
			throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
		}
		
		String s = "getMinBufferSize()=" + minSize;
		if (AudioComm.DEBUG)
		{
			log(s);
		}
		
		// The buffer holds at least one whole payload; for example, a 14144-byte minimum and a
		// 20000-byte payload give 20000.
		mBufSize = Math.max(minSize, mPlayDataLen);
		
		mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE, rate, channelConfig, audioFormat, mBufSize, MODE);
		if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
		{
			// release() clears the field, so the next init() tries again instead of keeping a
			// track that failed to initialize.
			release();
			throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_INIT);
		}
	}
	
	/**
	 * Builds the track only when none exists, so playDataLen matters only on that call.
	 */
	public void init(int playDataLen) throws AudioKeyExcep
	{
		if (mAudioTrack == null)
		{
			mPlayDataLen = playDataLen;
			initTrack();
		}
	}
	
	@Override
	public void onCreate()
	{
		if (AudioComm.DEBUG)
		{
			log("onCreate()");
		}
	}

	@Override
	public void onPrePlay(byte[] data, int dataLen) throws AudioKeyExcep
	{
		if (AudioComm.DEBUG)
		{
			log("onPrePlay()");
		}
		init(dataLen);
	}

	@Override
	public void onPlay(byte[] data, int dataLen) throws AudioKeyExcep
	{
		if (AudioComm.DEBUG)
		{
			log("onPlay()");
		}
		play(data, dataLen);
	}

	@Override
	public void onPostPlay()
	{
		if (AudioComm.DEBUG)
		{
			log("onPostPlay()");
		}
		stopPlaying();
	}

	@Override
	public void onPostSend()
	{
		if (AudioComm.DEBUG)
		{
			log("onPostSend()");
		}
		release();
	}

	@Override
	public void onDestroy()
	{
		if (AudioComm.DEBUG)
		{
			log("onDestroy()");
		}
		release();
	}
	
	private byte[] mPlayData;
	
	/**
	 * Starts playback before writing, so the write feeds a running stream. A zero length returns
	 * without touching the track, and any exception, including one from a missing track, becomes
	 * ERR_AUDIO_PLAYER_WRITE.
	 */
	public synchronized int play(byte[] data, int dataLen) throws AudioKeyExcep
	{
		if (dataLen == 0)
		{
			return 0;
		}
		if (AudioComm.DEBUG)
		{
			log("play() - enter : bufSize=" + mBufSize + ",len=" + dataLen);
		}
		mPlayData = data;
		mPlayDataLen = dataLen;
		
		try
		{
			mAudioTrack.play();
			
			if (AudioComm.DEBUG)
			{
				log("play() - write : len=" + mPlayDataLen);
			}
			int ret = mAudioTrack.write(mPlayData, 0, mPlayDataLen);
			if (AudioComm.DEBUG)
			{
				log("play() - write : return=" + ret);
			}
			if (ret < 0)
			{
				throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
			}	
		}
		catch(Exception e)
		{
			throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_PLAYER_WRITE);
		}
		return 0;
	}
	
	public synchronized void release()
	{
		if (AudioComm.DEBUG)
		{
			log("release() - null ? " + (mAudioTrack == null));
		}
		// Can be called repeatedly; after the first call the field is null and nothing happens.
		if (mAudioTrack != null)
		{
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void stopPlaying()
	{
		// Stops only a playing track; a paused or already stopped track is left as it is.
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			mAudioTrack.stop();
		}
	}

}
