/*
 * Captures mono 16-bit microphone audio and decodes it into a response. startRecording opens an
 * AudioRecord at the first rate in SAMPLE_RATES that the device accepts, then checks that a first
 * read returns data. startReadThread hands that recorder to a RecordThread, which queues
 * fixed-size chunks. recv takes the chunks one at a time and passes each to
 * AudioKeyDevice.native_method_1 until it returns 0, a fatal code, or the time limits run out.
 * release stops the thread before freeing the recorder, and the next recv opens a new recorder.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import drarivia.key.audio.sdk.AudioCommErr;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioRecorder
{
	//----------------------------------------
	//constant
	
	public static int[] SAMPLE_RATES = new int[]{48000, 44100, 22050, 16000, 11025, 8000};
	public static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	
	private static String PCM_FILE_NAME = null;
	
	//----------------------------------------

	private static final String TAG = AudioRecorder.class.getSimpleName();
	
	//return value
	private static final int ERR_INVALID_PARAMETER = 537001985;
	/**
	 * recv tells these codes and ERR_INVALID_PARAMETER apart; any other nonzero code just means
	 * keep reading until time runs out.
	 */
	private static final int ERR_INSUFFICIENT_BUFFER = 537001986;
	private static final int ERR_DATA_INCOMPLETE = 537001987;
	private static final int ERR_NO_HEADER = 537001988;
	private static final int ERR_HEADER_INCOMPLETE = 537001989;
	private static final int ERR_BAD_DATA = 537001990;
	private static final int ERR_BAD_CHECKSUM = 537001991;
	
	//--------------------------
	private static AudioRecorder instance;

	//--------------------------

	public static synchronized AudioRecorder getInstance()
	{
		if (instance == null)
		{
			instance = new AudioRecorder();
		}
		return instance;
	}
	
	private int mBufSize;
	private AudioRecord mAudioRecord;
	/**
	 * Set by startReadThread and cleared only by release; recv checks it under this object's lock,
	 * so a concurrent release makes recv fail instead of reading from a cancelled thread.
	 */
	private RecordThread mRecThread = null;
	
	//--------------------------
	
	private AudioRecorder()
	{
		
	}
	
	//--------------------------

	private synchronized boolean initRecord(int rate, int channelConfig, int audioFormat)
	{
		int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
		if (minSize < 0)
		{
			return false;
		}
		
		// At least 4096 bytes, so a 3840-byte minimum becomes 4096; every chunk RecordThread reads
		// and every buffer recv copies into has this size.
		mBufSize = Math.max(minSize, 4096);
		
		mAudioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC, 
				rate, 
				channelConfig, 
				audioFormat, 
				mBufSize);
		
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			// Frees the failed recorder and clears the field, so the next rate tried starts clean.
			release();
			return false;
		}
		
		return true;
	}
	
	private void initRecord() throws AudioKeyExcep
	{
		// Tries rates from highest to lowest and keeps the first that initializes.
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (initRecord(SAMPLE_RATES[i], CHANNEL, FORMAT))
			{
				if (AudioComm.DEBUG)
				{
					log("initRecord() - ok : rate=" + SAMPLE_RATES[i] + ",size=" + mBufSize);
				}
				return;
			}
			if (AudioComm.DEBUG)
			{
				log("initRecord() - fail : rate=" + SAMPLE_RATES[i]);
			}
		}
		throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_RECORD_INIT);
	}
	
	private static void log(String s)
	{
	}

	public void init() throws AudioKeyExcep
	{
		if (AudioComm.DEBUG)
		{
			log("init() : null ? " + (mAudioRecord == null));
		}
		if (mAudioRecord == null)
		{
			initRecord();
		}
	}
	
	public synchronized void release()
	{
		if (AudioComm.DEBUG)
		{
			log("release() - null ? " + (mAudioRecord == null));
		}
		
		if (mRecThread != null)
		{
			mRecThread.cancel();
			mRecThread = null;
		}
		
		if (mAudioRecord != null)
		{
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}
	
	public void startRecording() throws AudioKeyExcep
	{
		init();
		// If it is already recording, this step has run since the last release, so the start and
		// the probe read are skipped.
		if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
		{
			mAudioRecord.startRecording();
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			{
				throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_RECORD_START);
			}
			// the first read after starting must return data
			byte[] data = new byte[mBufSize];
			int len = mAudioRecord.read(data, 0, data.length);
			if (AudioComm.DEBUG)
			{
				log("R | " + len);
			}
			// A read of zero or fewer bytes right after starting counts as a failed start.
			if (len <= 0)
			{
				throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_RECORD_READ);
			}
		}
	}
	
	public void startReadThread()
	{
		// Starts at most one reader per recorder; it must follow startRecording, because the
		// thread keeps the mAudioRecord it is given here.
		if (mRecThread == null)
		{
			mRecThread = new RecordThread(mAudioRecord, mBufSize);
			if (AudioComm.DEBUG)
			{
				log("recv() - new RecordThread");
			}
			mRecThread.start();
		}
	}
	
	public void recv(byte[] respbuf, int[] recvlen, int speedFlags, int timeoutMillis) throws AudioKeyExcep
	{
		if (AudioComm.DEBUG)
		{
			log("recv() - start recording...");
		}
		startRecording();
		// Sized after startRecording, which sets mBufSize on a fresh recorder.
		byte[] onceReadBuf = new byte[mBufSize];	
		
		startReadThread();
		
		if (AudioComm.DEBUG)
		{
			log("recv() - clear buffer");
		}
		// Drops chunks queued before this call, so decoding only sees audio captured after recv
		// began.
		mRecThread.clearBuffer();
		if (AudioComm.DEBUG)
		{
			log("recv() - start recv thread");
		}
		
		// A zero or negative timeout means 2000 ms.
		if (timeoutMillis <= 0)
		{
			timeoutMillis = 2000;
		}
	
		int dataLen = 0;
		
		boolean noData = true;
		boolean notComplete = false;
		
		long onceTime = System.currentTimeMillis() + timeoutMillis;
		// stopTime adds 1500 ms of grace on top of the timeout.
		long stopTime = onceTime + 1500;
		if (AudioComm.DEBUG)
			log("recv() - loop : time=" + onceTime + "+" + stopTime);

		int ret = 0;
		long time = 0;
		
		while (true)
		{
			synchronized(this)
			{
				if (mRecThread == null)
				{
					throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_RECORD_READ);
				}
			
				dataLen = mRecThread.read(onceReadBuf);
				if (dataLen < 0)
				{
					throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_RECORD_READ);
				}
			}
			
			// Records whether any nonzero byte ever arrived; if recv fails while this is still
			// true, the user is shown a message on the UI thread.
			if (noData)
			{
				for (int i = 0; i < dataLen; i++)
				{
					if (onceReadBuf[i] != 0)
					{
						noData = false;
						break;
					}
				}
			}
						
			long now = System.currentTimeMillis();
			// Passes the full response capacity to the decoder on every pass.
			recvlen[0] = respbuf.length;
			ret = AudioKeyDevice.native_method_1(onceReadBuf, dataLen, speedFlags, respbuf, recvlen);	
			if (ret == 0)
			{
				break;
			}
			else
			{
				
				// Parameter and bad-data errors end recv at once; ERR_DATA_INCOMPLETE sets
				// notComplete, which stays set for the rest of the call.
				if (ret == ERR_INSUFFICIENT_BUFFER || ret == ERR_INVALID_PARAMETER)
				{
					throw new AudioKeyExcep(AudioCommErr.ERR_PARAM_INVALID);
				}
				else if (ret == ERR_DATA_INCOMPLETE)
				{
					notComplete = true;
				}
				else if (ret == ERR_BAD_DATA || ret == ERR_BAD_CHECKSUM)
				{
					throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_BAD_WAVE);
				}		
				
				now = System.currentTimeMillis();
				time = now;
				
				// Other failures keep looping until onceTime; once a frame was incomplete, looping
				// goes on to stopTime. With a 2000 ms timeout started at t, that is t+2000 or
				// t+3500.
				if ((notComplete || (time < onceTime)) && (time < stopTime))
				{
					continue;
				}
				if (AudioComm.DEBUG)
				{
					log("recv() - timeout, time=" + onceTime + "+" + stopTime + ",now=" + now);
				}
				break;
			}
		}
		
		// Reached with a nonzero ret only after the time limits; the error is ERR_AUDIO_BAD_WAVE
		// if a partial frame was ever seen, and ERR_AUDIO_NO_WAVE if not.
		if (ret != 0)
		{
			if (AudioComm.DEBUG)
			{
				log("recv() - recv fail:" + ret);
			}
			if (noData)
			{
				AudioKeyDevice.toastOnUIThread("\u5f55\u97f3\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u5f55\u97f3\u6743\u9650\uff01");
			}
			
			if (notComplete)
			{
				throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_BAD_WAVE);
			}
			else
			{
				throw new AudioKeyExcep(AudioCommErr.ERR_AUDIO_NO_WAVE);				
			}
		}
	}

}
