/*
 * Drives a key device on the headset jack through the native KeyDeviceWrapper calls. loadLib loads
 * the native library once per process, init initializes the device and registers a headset-plug
 * receiver shared by every instance, and getSerialNo needs init to have returned 0. moduelStart
 * and moduelFinish bracket a device session. When the jack is unplugged, the receiver closes and
 * resets the device before telling listeners; release unregisters it.
 */
package com.ft.key.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cfca.mobile.keydevice.AudioToken;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;

import ft.mobile.bank.utils.FTOneKeyTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioKeyApi {

	private static boolean	LOG_AUDIO_COMM;

	List<HeadsetPlugListener>	mListeners;

	private Context	mContext;
	private Context	mAppContext;

	private boolean	isInitialized = false;
	private boolean	isSessionOpen = false;

	private static BroadcastReceiver	receiver;

	static void log(String s) {
		if(LOG_AUDIO_COMM) {
			Log.d("AudioKeyApi", s);
		}
	}

	public AudioKeyApi(Context context) {
		mContext = context;
		mAppContext = context.getApplicationContext();
		mListeners = new ArrayList<HeadsetPlugListener>();
		AudioKeyDevice.ENABLE_TOAST = false;
	}

	/**
	 * Only getSerialNo calls this; it throws until init has returned 0, and again after release.
	 */
	private void checkEnv() {
		if(!isInitialized) {
			throw new RuntimeException("Api is not initialized.");
		}
	}

	public void addHeadsetPlugListener(HeadsetPlugListener listener) {
		// Null and already-added listeners (compared by equals) are ignored, so each listener is
		// called once per event.
		if(listener != null && !mListeners.contains(listener)) {
			log("addHeadsetPlugListener()");
			mListeners.add(listener);
		}
	}

	public void cancel() {
		AudioKeyDevice.closeDevice();
	}

	/**
	 * 删除监听器
	 */
	public void deleteHeadsetPlugListener(HeadsetPlugListener listener) {
		log("deleteHeadsetPlugListener()");
		mListeners.remove(listener);
	}

	public String getSerialNo(int timeout, int mSleepTime) throws AudioKeyExcep {
		checkEnv();
		// The native call fills this 64-byte buffer and writes the serial's length into pslInt[0];
		// only that many bytes are converted to hex.
		byte[] serial = new byte[64];
		int[] pslInt = new int[1];
		int rc = KeyDeviceWrapper.GetDeviceSerial(timeout, serial, pslInt, mSleepTime);
		if(rc != 0) {
			throw new AudioKeyExcep(rc);
		}
		String serial_hex = FTOneKeyTools.Bytes2HexString(serial, pslInt[0]);
		return serial_hex;
	}
	/**
	 * 初始化
	 */
	public int init() throws AudioKeyExcep {
		log("init() -- enter");
		int rc = KeyDeviceWrapper.Initialize();
		// The receiver is static, so it is registered once per process and stays bound to the
		// instance that first ran init; it is registered even when initialization fails.
		if(receiver == null) {
			log("init() -- registerReceiver");
			receiver = new HeadsetPlugBR(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			mAppContext.registerReceiver(receiver, filter);
		}
		// A nonzero code leaves isInitialized unchanged and is returned to the caller.
		if(rc == 0) {
			isInitialized = true;
		}
		return rc;
	}

	public static boolean isLibLoaded;

	public void loadLib() {
		// The flag is static, so loading happens once per process; a failed load leaves it false
		// and the next call tries again.
		if(!isLibLoaded) {
			String path = mContext.getDir("ftlib", Context.MODE_PRIVATE).getAbsolutePath();
			try {
				if(AudioToken.TEST_AS_LOCAL_APP) {
					System.loadLibrary("audiopass_api");
				} else {
					System.load(path + File.separator + "libAudioKeyApi.so");
				}
				isLibLoaded = true;
			} catch(Exception | UnsatisfiedLinkError e) {
				isLibLoaded = false;
				e.printStackTrace();
				System.out.println("libraries file could not found!");
			}
		}
	}

	public void moduelFinish() {
		KeyDeviceWrapper.ModuelFinish();
		isSessionOpen = false;
		AudioKeyDevice.closeDevice();
	}

	public void moduelStart() throws AudioKeyExcep {
		// The native module is started before the device is opened; moduelFinish stops it before
		// closing the device.
		KeyDeviceWrapper.ModuelStart();
		AudioKeyDevice.openDevice(mAppContext);
		isSessionOpen = true;
	}

	public void release() {
		log("release() - enter");
		BroadcastReceiver r = AudioKeyApi.receiver;
		if(r != null) {
			mAppContext.unregisterReceiver(r);
			AudioKeyApi.receiver = null;
		}
		isInitialized = false;
	}

	/**
	 * 复位
	 */
	public void reset() {
		KeyDeviceWrapper.Reset();
	}

	static class HeadsetPlugBR extends BroadcastReceiver {

		private AudioKeyApi	api;
		public HeadsetPlugBR(AudioKeyApi api) {
			this.api = api;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AudioKeyApi.log("BroadcastReceiver.onReceive() - enter");
			if(api == null) {
				return;
			}
			// The headset-plug broadcast gives 0 for unplugged and 1 for plugged; other values,
			// and intents without a state, are ignored.
			if(intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", 0);
				if(state == 0) {
					AudioKeyApi.log("BroadcastReceiver.onReceive() - key out");
					api.cancel();
					api.reset();
					// broadcast
					AudioKeyApi.log("mListeners.size() = " + api.mListeners.size());
					for(HeadsetPlugListener l : api.mListeners) {
						l.onUnpluged();
					}
				} else if(state == 1) {
					AudioKeyApi.log("BroadcastReceiver.onReceive() - key in");
					// broadcast
					AudioKeyApi.log("mListeners.size() = " + api.mListeners.size());
					for(HeadsetPlugListener l : api.mListeners) {
						l.onPluged();
					}
				}
			}
		}
	}

	public interface HeadsetPlugListener {

		void onPluged();

		void onUnpluged();
	}
}
