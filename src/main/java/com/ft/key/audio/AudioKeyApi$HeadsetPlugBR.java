package com.ft.key.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioKeyApi$HeadsetPlugBR extends BroadcastReceiver {

	private AudioKeyApi	api;
	public AudioKeyApi$HeadsetPlugBR(AudioKeyApi api) {
		this.api = api;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioKeyApi.log("BroadcastReceiver.onReceive() - enter");
		if(api == null) {
			return;
		}
		// Broadcasts without a "state" extra are ignored. So are states other than 0 and 1.
		if(intent.hasExtra("state")) {
			int state = intent.getIntExtra("state", 0);
			if(state == 0) {
				AudioKeyApi.log("BroadcastReceiver.onReceive() - key out");
				// The device is cancelled and reset before listeners hear of the unplug.
				api.cancel();
				api.reset();
				// broadcast
				AudioKeyApi.log("mListeners.size() = " + api.mListeners.size());
				// The listener list is iterated directly. A listener that adds or removes
				// listeners from its callback causes ConcurrentModificationException.
				for(AudioKeyApi$HeadsetPlugListener l : api.mListeners) {
					l.onUnpluged();
				}
			} else if(state == 1) {
				AudioKeyApi.log("BroadcastReceiver.onReceive() - key in");
				// broadcast
				AudioKeyApi.log("mListeners.size() = " + api.mListeners.size());
				for(AudioKeyApi$HeadsetPlugListener l : api.mListeners) {
					l.onPluged();
				}
			}
		}
	}
}
