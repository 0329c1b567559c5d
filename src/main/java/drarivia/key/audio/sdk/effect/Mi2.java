/*
 * Disables a feature of a bound system service, whose interface classes are loaded by reflection,
 * and re-enables it on restore. set binds by intent action. The connection callback converts the
 * binder and calls setDsOff, which queries the feature through an out-parameter and switches it
 * off if on. restore re-enables it when needed, unbinds and clears the state.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.Method;

public class Mi2
{

	/**
	 * Non-null only while the service is connected; restore tests it before calling setDsOn.
	 */
	static Object								objIDs;
	private static Context						mContext;
	private static boolean						isBind;
	private static boolean						needRestore;
	private static Method						mtdSetDs;
	private static Method						mtdGetDs;
	private static Class						clsIDs;
	private static Class						clsIDsStub;
	static Method								mtdAsInterface;

	private static ServiceConnection	mConnection	= new ServiceConnection()
													{
														public void onServiceConnected(
														        ComponentName className,
														        IBinder service)
														{
															try
															{
																objIDs = mtdAsInterface
																        .invoke(
																                null,
																                service);
																// Errors here are swallowed, so a failed conversion
																// or query leaves needRestore false and restore only
																// unbinds.
																Mi2.setDsOff();

															}
															catch (Exception e)
															{
																
															}
														}

														public void onServiceDisconnected(
														        ComponentName className)
														{
															objIDs = null;

														}
													};

	public synchronized static void restore()
	{
		if (!isBind)
		{
			return;
		}

		try
		{
			if (needRestore)
			{
				if (null != objIDs)
				{
					mtdSetDs.invoke(objIDs, true);

				}
			}

			mContext.unbindService(mConnection);

		}
		catch (Exception e)
		{
		}

		// Reset even when unbinding throws, so the next set call can bind again.
		isBind = false;
		needRestore = false;

	}

	public static void set(Context context)
	{
		synchronized (Mi2.class)
		{
			// Ignored while bound, so repeated set calls neither rebind nor overwrite the recorded
			// state.
			if (null == context || isBind)
			{
				return;
			}

			mContext = context;

			try
			{
				clsIDs = Class.forName("android.dolby.IDs");
				clsIDsStub = Class.forName("android.dolby.IDs$Stub");
				mtdAsInterface = clsIDsStub.getDeclaredMethod("asInterface",
				        new Class[] { android.os.IBinder.class });
				mtdSetDs = clsIDs.getDeclaredMethod("setDsOn",
				        new Class[] { Boolean.TYPE });
				// getDsOn takes a one-element boolean array that it fills, and returns an int
				// status.
				mtdGetDs = clsIDs.getDeclaredMethod("getDsOn",
				        new Class[] { boolean[].class });

				mContext.bindService(new Intent("android.dolby.IDs"),
				        mConnection, Context.BIND_AUTO_CREATE);
				isBind = true;
			}
			catch (Exception e)
			{
				isBind = false;
			}
		}
	}

	static void setDsOff() throws Exception
	{

		needRestore = false;

		boolean[] vals = new boolean[1];
		int ret = (Integer) mtdGetDs.invoke(objIDs, vals);
		// Both conditions are needed: status 0 with vals[0] true means the feature is on. A return
		// of 0 with {true} switches it off and marks it for restore, while any non-zero status
		// leaves it untouched.
		if (0 == ret && vals[0])
		{
			needRestore = true;
			mtdSetDs.invoke(objIDs, false);
		}

	}
}
