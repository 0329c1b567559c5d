/*
 * Turns off an effect exposed by a bound system service, reached through interface classes loaded
 * by reflection, and turns it back on later. set binds asynchronously. The connection callback
 * converts the binder with asInterface and calls setEffectOff, which records whether the effect
 * was on and switches it off. restore re-enables the effect if needed, unbinds and resets the
 * flags, so set can bind again afterwards.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.Method;

public class HuaWeiP6
{
	/**
	 * Holds the service interface while connected; it is cleared on disconnect, so restore then
	 * skips the re-enable call.
	 */
	static Object								objDolby;
	private static Context						mContext;
	private static boolean						isBind;
	private static boolean						needRestore;
	private static Method						mtdSetEffectOn;
	private static Method						mtdGetEffectOn;
	private static Class						clsDolby;
	private static Class						clsDolbyStub;
	static Method								mtdAsInterface;

	private static ServiceConnection	mConnection	= new ServiceConnection()
													{

														@Override
														public void onServiceConnected(
														        ComponentName name,
														        IBinder service)
														{
															try
															{
																// Runs in the connection callback outside the class
																// lock. If restore runs before this callback,
																// needRestore is still false and nothing is
																// re-enabled.
																objDolby = mtdAsInterface
																        .invoke(null,
																                service);
																HuaWeiP6
																        .setEffectOff();
															}
															catch (Exception e)
															{
																
															}
														}

														@Override
														public void onServiceDisconnected(
														        ComponentName name)
														{

															objDolby = null;
															
														}
													};

	public synchronized static void restore()
	{

		// Without a bind from set there is nothing to undo or unbind.
		if (!isBind)
		{
			return;
		}

		try
		{
			if (needRestore)
			{
				if (null != objDolby)
				{
					mtdSetEffectOn.invoke(objDolby, true);
				}
			}

			mContext.unbindService(mConnection);

		}
		catch (Exception e)
		{

		}
		// Flags are cleared even when re-enabling or unbinding throws, so a later set starts
		// fresh.
		isBind = false;
		needRestore = false;

	}

	public static void set(Context context)
	{

		synchronized (HuaWeiP6.class)
		{

			// A second set while bound is ignored, which keeps the needRestore recorded for the
			// first connection.
			if (null == context || isBind)
			{
				return;
			}

			mContext = context;

			try
			{
				clsDolby = Class
				        .forName("android.media.dolby.IDolbyMobileSystemInterface");
				clsDolbyStub = Class
				        .forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
				mtdAsInterface = clsDolbyStub.getDeclaredMethod("asInterface",
				        new Class[] { android.os.IBinder.class });
				mtdSetEffectOn = clsDolby.getDeclaredMethod("setEffectOn",
				        new Class[] { Boolean.TYPE });
				mtdGetEffectOn = clsDolby.getDeclaredMethod("getEffectOn");

				mContext.bindService(new Intent(
				        "android.media.dolby.IDolbyMobileSystemInterface"),
				        mConnection, Context.BIND_AUTO_CREATE);
				// Marks that restore must unbind, whether or not the connection has arrived yet.
				isBind = true;

			}
			catch (Exception e)
			{
				
				isBind = false;
			}
		}
	}

	static void setEffectOff() throws Exception
	{

		// Cleared first, so a failing getEffectOn call leaves nothing to restore.
		needRestore = false;

		boolean isDolby = (Boolean) mtdGetEffectOn.invoke(objDolby);
		if (isDolby)
		{
			needRestore = true;
			mtdSetEffectOn.invoke(objDolby, false);
		}

	}
}
