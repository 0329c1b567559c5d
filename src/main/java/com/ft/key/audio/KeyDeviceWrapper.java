/*
 * Native entry points into the key device library, which must be loaded first, as
 * AudioKeyApi.loadLib does.
 */
package com.ft.key.audio;

public final class KeyDeviceWrapper {
	public static native int Initialize();
	public static native int Reset();
	public static native void ModuelStart();
	public static native void ModuelFinish();
	public static native int IsDeviceMicSavePower();
	public static native int GetDeviceSerial(int nSectimeout, byte[] serialNo, int[] pslInt, int mSleepTime);
}
