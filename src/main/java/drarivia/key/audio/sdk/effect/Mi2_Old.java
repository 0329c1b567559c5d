/*
 * Asks for an audio effect to be disabled by sending a broadcast whose extra enable is 0; restore
 * sends nothing.
 */
package drarivia.key.audio.sdk.effect;

import android.content.Context;
import android.content.Intent;

public class Mi2_Old
{

	private static Context					mContext;

	public static void restore()
	{
	}

	public static void set(Context context)
	{
		mContext = context;
		Intent intent = new Intent("com.xiaomi.action_dolby_update");
		intent.putExtra("enable", 0);
		mContext.sendBroadcast(intent);
	}

}
