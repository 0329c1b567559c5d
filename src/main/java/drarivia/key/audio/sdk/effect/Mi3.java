/*
 * Turns off a music mode of an audio effect class created by reflection, and on restore sets it to
 * 1 if set changed it. A failed lookup or call makes isSupport false, after which set and restore
 * do nothing for the rest of the process.
 */
package drarivia.key.audio.sdk.effect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Mi3
{

	private static Object		obj;
	private static boolean		needRestore;
	private static boolean		isSupport	= true;
	private static Method		mtdSetMusic;
	private static Method		mtdGetMusic;

	public static void restore()
	{

		if (isSupport && needRestore)
		{
			try
			{
				mtdSetMusic.invoke(obj, 1);
			}
			catch (Exception e)
			{
			}
			needRestore = false;
		}
	}

	public static void set()
	{

		if (!isSupport)
		{
			return;
		}
		needRestore = false;

		try
		{
			Class<?> cls = Class.forName("android.media.audiofx.DiracSound");
			Constructor<?> cons = cls.getDeclaredConstructor(new Class[] { int.class, int.class });
			// A new instance is built on every set call, and restore acts on the latest one.
			obj = cons.newInstance(0, 0);

			mtdSetMusic = cls.getDeclaredMethod("setMusic", new Class[] { int.class });
			mtdGetMusic = cls.getDeclaredMethod("getMusic");

			isSupport = true;

			int mode = (Integer) mtdGetMusic.invoke(obj);
			// Any non-zero mode counts as on; restore writes the constant 1.
			if (0 != mode)
			{
				mtdSetMusic.invoke(obj, 0);
				needRestore = true;
			}
		}
		catch (Exception e)
		{
			isSupport = false;
		}

	}
}
