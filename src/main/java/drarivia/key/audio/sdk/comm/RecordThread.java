/*
 * Reads audio from an AudioRecord on its own thread into an eight-slot ring of fixed-size chunks,
 * which another thread takes with read. pWrite and pRead are shared indexes guarded by mPointLock.
 * After each chunk, run advances pWrite and notifies a waiting reader; when the ring is full, it
 * also advances pRead, dropping the oldest unread chunk. run holds the thread's own monitor for
 * its whole loop, and cancel relies on that to wait for it to end.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioRecord;

public class RecordThread extends Thread
{
	private static final int NUM = 8;
	
	private static void log(String s)
	{
	}
	
	private AudioRecord mAudioRecord;
	private int mOnceReadLen;
	private byte[][] mData;
	private int[] mDataLen;
	
	private int pRead;
	/**
	 * Equal indexes mean the ring is empty, so it holds at most NUM-1 = 7 unread chunks.
	 */
	private int pWrite;
		
	private boolean mIsRunning;
	
	private Object mPointLock;
	
	public RecordThread(AudioRecord audioRecord, int onceRLen)
	{
		mAudioRecord = audioRecord;
		mOnceReadLen = onceRLen;
		mIsRunning = true;
		mPointLock = new Object();
		pRead = 0;
		pWrite = 0;
		if (AudioComm.DEBUG)
		{
			log("onceReadLen = " + onceRLen);
		}
	}
	
	private boolean hasData()
	{
		return (pRead != pWrite);
	}
	
	private void increaseReadPoint()
	{
		pRead = pRead + 1 == NUM ? 0 : pRead + 1;
	}
	
	private void increaseWritePoint()
	{
		pWrite = pWrite + 1 == NUM ? 0 : pWrite + 1;
	}
	
	public void cancel()
	{
		if (mIsRunning)
		{
			// Clearing the flag also makes a blocked read return -1 within its one-second wait.
			mIsRunning = false;
			// waits until run() has left the recording loop
			synchronized (this)
			{
				
			}
		}
	}
	
	public void clearBuffer()
	{
		synchronized (mPointLock)
		{
			// Marks every queued chunk as read without copying anything.
			pRead = pWrite;
			if(AudioComm.DEBUG)
			{
				log("clearBuffer() - pR=" + pRead + "pW=" + pWrite);
			}
		}
	}
	
	public int read(byte[] onceReadBuf)
	{
		synchronized(mPointLock)
		{
			while (mIsRunning)
			{
				if (hasData())
				{
					break;
				}
				try
				{
					// The wait is timed because cancel never notifies, so a reader still sees the
					// flag change within a second.
					mPointLock.wait(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					return -1;
				}
			}
			if (!mIsRunning)
			{
				return -1;
			}
			if (AudioComm.DEBUG)
			{
				log("read() - arraycopy [pR=" + pRead + ",pW=" + pWrite + "]");
			}
			int len = mDataLen[pRead];
			System.arraycopy(mData[pRead], 0, onceReadBuf, 0, len);
			increaseReadPoint();
			// Returns the bytes this slot holds, which a short read leaves below its capacity.
			return len;
		}
	}
	
	@Override
	public synchronized void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Allocated on this thread; read cannot reach these arrays before the first chunk is
		// queued, because hasData stays false until then.
		mData = new byte[NUM][mOnceReadLen];
		mDataLen = new int[NUM];
		while (mIsRunning)
		{
			if (AudioComm.DEBUG)
			{
				log("run() - read [pW=" + pWrite + ",pR=" + pRead + "]");
			}
			mDataLen[pWrite] = mAudioRecord.read(mData[pWrite], 0, mOnceReadLen);
			
			if (AudioComm.DEBUG)
			{
				log("run() - read len = " + mDataLen[pWrite]);
			}
						
			// A negative count is an AudioRecord error; it stops the thread, and read then returns
			// -1.
			if (!mIsRunning || mDataLen[pWrite] < 0)
			{
				mIsRunning = false;
				return;
			}
			synchronized (mPointLock)
			{
				increaseWritePoint();
				//是否将要覆盖未被读取的数据
				if (pRead == pWrite)
				{
					if (AudioComm.DEBUG)
					{
						log("run() - increase Read");
					}
					// Skips the oldest unread chunk. For example, with pRead 3 and pWrite moving
					// from 2 to 3, pRead moves to 4, and slot 3, the next one to be overwritten,
					// is dropped.
					increaseReadPoint();
				}
				//notify
				mPointLock.notify();
			}
		}
	}

}
