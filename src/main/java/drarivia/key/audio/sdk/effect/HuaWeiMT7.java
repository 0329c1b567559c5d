/*
 * Switches a system setting named dts_mode from 3 to 0 through a settings class reached by
 * reflection, and puts 3 back on restore. Both methods use the Context saved by set, and restore
 * acts only after set found the class and changed the value.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ContentResolver;
import android.content.Context;

import java.lang.reflect.Method;

public class HuaWeiMT7
{

	private static Context	mContext;
	private static boolean	needRestore;
	private static Class	clsSystemex;
	private static Method	mtdPutInt;
	private static Method	mtdGetInt;
	private static boolean	isSupport	= true;

	public static void restore()
	{

		if (isSupport && needRestore)
		{
			try
			{
				mtdPutInt.invoke(null, mContext.getContentResolver(),
				        "dts_mode", 3);
			}
			catch (Exception e)
			{
			}
			needRestore = false;
		}

	}

	public static void set(Context context)
	{

		mContext = context;
		needRestore = false;

		try
		{
			clsSystemex = Class
			        .forName("com.huawei.android.provider.SettingsEx$Systemex");
			mtdPutInt = clsSystemex.getDeclaredMethod("putInt", new Class[] {
			        ContentResolver.class, String.class, int.class });
			mtdGetInt = clsSystemex.getDeclaredMethod("getInt", new Class[] {
			        ContentResolver.class, String.class, int.class });
			// The trailing 0 is the default passed to getInt, so a missing setting reads as 0 and
			// is left untouched.
			int mode = (Integer) mtdGetInt.invoke(null,
			        mContext.getContentResolver(), "dts_mode", 0);
			// Only mode 3 is switched; restore writes the constant 3 back.
			if (3 == mode)
			{
				needRestore = true;
				mtdPutInt.invoke(null, mContext.getContentResolver(),
				        "dts_mode", 0);
			}
			isSupport = true;
		}
		catch (Exception e)
		{
			// Any failure, including the class not existing, marks the feature unsupported and
			// cancels a pending restore.
			isSupport = false;
			needRestore = false;
		}
	}
}
