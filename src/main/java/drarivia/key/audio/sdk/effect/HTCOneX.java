/*
 * Swaps one global audio effect for another through AudioManager methods looked up by reflection.
 * set records whether the first effect was active and switches to the second. restore switches
 * back only when set changed it, then clears the flag so it acts once.
 */
package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

import java.lang.reflect.Method;

public class HTCOneX
{

	// global effect ids: the effect that gets switched off, and the one used instead
	private static final int		IPHONE_KEY	= 0x320;
	private static final int		DEFAULT_KEY	= 0x384;

	private static AudioManager		mAudioMgr;
	private static boolean			needRestore;
	private static Method			methodGetEff;
	private static Method			methodSetEff;
	private static boolean			isSupport	= true;

	public static void restore()
	{
		if (isSupport && needRestore)
		{
			try
			{
				methodSetEff.invoke(mAudioMgr, IPHONE_KEY,
				        "com.android.settings");

			}
			catch (Exception e)
			{
			}
			needRestore = false;
		}

	}

	public static void set(AudioManager audioMgr)
	{

		mAudioMgr = audioMgr;
		needRestore = false;

		try
		{
			methodGetEff = AudioManager.class.getMethod("getGlobalEffect",
			        new Class[] {});
			methodSetEff = AudioManager.class.getMethod("setGlobalEffect",
			        new Class[] { int.class, String.class });
			isSupport = true;
		}
		catch (Exception e)
		{
			e.getMessage();
			// With the lookup failed, restore does nothing; the second try below then fails and
			// its exception is swallowed, leaving needRestore false.
			isSupport = false;
		}

		try
		{
			// Only the exact IPHONE_KEY value triggers the switch; any other current effect is
			// left alone and nothing is restored later.
			if (IPHONE_KEY == (Integer) methodGetEff.invoke(mAudioMgr))
			{
				needRestore = true;
				methodSetEff.invoke(mAudioMgr, DEFAULT_KEY,
				        "com.android.settings");
			}
		}
		catch (Exception e)
		{
		}
	}
}
