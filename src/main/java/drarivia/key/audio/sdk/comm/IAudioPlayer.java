/*
 * Callbacks a player implements to set up, play a byte buffer, stop, and release its resources.
 */
package drarivia.key.audio.sdk.comm;

import drarivia.key.audio.sdk.AudioKeyExcep;

public interface IAudioPlayer
{
	void onCreate() throws AudioKeyExcep;
	
	void onPrePlay(byte[] data, int dataLen) throws AudioKeyExcep;
	
	void onPlay(byte[] data, int dataLen) throws AudioKeyExcep;
	
	void onPostPlay();

	void onPostSend();
	
	void onDestroy();
	
}
