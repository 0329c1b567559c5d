/*
 * Turns off one audio parameter through AudioManager and can put back its earlier value. set saves
 * the current reply and writes the off value, and restore writes the saved reply back once.
 */
package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

public class HM1
{

	private static final String			NAME	= "dirac_enabled";
	private static final String			VALUE	= "dirac_enabled=0";
	private static AudioManager			audioMgr;
	private static boolean				needRestore;
	private static String				restoreValue;

	public static void restore()
	{

		if (audioMgr != null && needRestore)
		{
			audioMgr.setParameters(restoreValue);
			needRestore = false;
		}

	}

	public static void set(AudioManager mAudioMgr)
	{

		audioMgr = mAudioMgr;
		needRestore = false;
		restoreValue = audioMgr.getParameters(NAME);

		// A null reply means the parameter is not reported, so nothing is changed or recorded.
		if (null != restoreValue)
		{
			// The whole reply string is kept, and restore passes it back to setParameters
			// unchanged.
			if (!restoreValue.equals(VALUE))
			{
				needRestore = true;
				audioMgr.setParameters(VALUE);
			}
		}

	}
}
