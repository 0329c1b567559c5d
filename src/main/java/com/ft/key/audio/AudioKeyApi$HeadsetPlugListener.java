package com.ft.key.audio;

/**
 * Called on the broadcast thread. onUnpluged runs after the device is reset.
 */
public interface AudioKeyApi$HeadsetPlugListener {

	void onPluged();

	void onUnpluged();
}
