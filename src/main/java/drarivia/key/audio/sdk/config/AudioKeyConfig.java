/*
 * Loads a key/value configuration and applies it to audio playback settings held in static fields
 * of other classes. loadProperties runs once per process and takes its sources in rising
 * precedence: properties from a native call, then a DESede-encrypted file in external storage. The
 * file's decrypted text is also cached in SharedPreferences for when the file can't be read.
 * setProperties reads conf1 to conf4 from the shared mProperties, so it must be called after
 * loadProperties.
 */
package drarivia.key.audio.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.comm.AudioPlayerFactory;
import drarivia.key.audio.sdk.comm.AudioPlayerStatic;
import drarivia.key.audio.sdk.comm.AudioPlayerStream100Buf;
import drarivia.key.audio.sdk.comm.AudioPlayerStreamMinBuf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class AudioKeyConfig
{
	/**
	 * Shared by the two public methods; stays null until some source yields at least one property.
	 */
	public static Properties mProperties;

	public static void loadProperties(Context context)
	{
		// A non-null mProperties means an earlier load succeeded, so later calls return without
		// reading anything.
		if (context == null || mProperties != null) return;
		
		Properties p = new Properties();
		byte[] bSeed = new byte[16];
		// The native call receives both the empty Properties and the 16-byte buffer; the buffer
		// later serves as the key for decrypting the file, and the properties are kept only when
		// the call leaves at least one entry.
		AudioKeyDevice.native_method_2(p, bSeed);
		if (p.size() > 0) mProperties = p;
		
		try
		{
			File fConfig = new File(Environment.getExternalStorageDirectory(), "FTAudioKey.config");
			FileInputStream fis = new FileInputStream(fConfig);
			byte[] buffer = new byte[1024];
			// A single read of up to 1024 bytes. An empty file yields -1, decrypt then returns
			// null and the stream constructor throws, which sends control to the cached copy
			// below.
			int read = fis.read(buffer);
			fis.close();
			
			byte encryptBuffer[] = DESede.decrypt(bSeed, buffer, read);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(encryptBuffer);
			Properties properties = new Properties();
			properties.load(bais);
			bais.close();
			
			// File properties replace any from the native call, but only when the file gave at
			// least one entry.
			if (properties.size() > 0) mProperties = properties;

			SharedPreferences sp = context.getSharedPreferences("FTAudioKey.config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Caches the decrypted text, not the ciphertext, in the default charset; the fallback
			// reads it back with getBytes and parses it directly.
			editor.putString("FTAudioKey.config", new String(encryptBuffer));
			editor.commit();
		}
		catch (Exception e)
		{
			log(e.getMessage());
			try
			{
				SharedPreferences sp = context.getSharedPreferences("FTAudioKey.config", Context.MODE_PRIVATE);
				String strbuffer = sp.getString("FTAudioKey.config", null);
				// Without a cached copy, mProperties keeps whatever the native call gave, possibly
				// null.
				if (strbuffer == null) return;
				byte[] encryptBuffer = strbuffer.getBytes();
				
				ByteArrayInputStream bais = new ByteArrayInputStream(encryptBuffer);
				Properties properties = new Properties();
				properties.load(bais);
				bais.close();
				
				if (properties.size() > 0) mProperties = properties;
			}
			catch (Exception ex)
			{
				log(ex.getMessage());
				return;
			}
		}
	}
	
	public static void setProperties()
	{
		if (mProperties == null)
		{
			log("properties : null");
			return;
		}
		
		String conf1 = mProperties.getProperty("conf1");
		String conf2 = mProperties.getProperty("conf2");
		String conf3 = mProperties.getProperty("conf3");
		String conf4 = mProperties.getProperty("conf4");
		log("properties : " + conf1 + "," + conf2 + "," + conf3 + "," + conf4);
		// Each setting is applied only for a recognised value; a missing key or any other value
		// leaves the target field unchanged.
		if (conf1 != null)
		{
			if ("1".equals(conf1))
			{
				AudioComm.PLAYER_TYPE = AudioPlayerFactory.TYPE_STATIC;
			}
			else if ("2".equals(conf1))
			{
				AudioComm.PLAYER_TYPE = AudioPlayerFactory.TYPE_STREAM_100_BUF;
			}
			else if ("3".equals(conf1))
			{
				AudioComm.PLAYER_TYPE = AudioPlayerFactory.TYPE_STREAM_MIN_BUF;
			}
			else if ("4".equals(conf1))
			{
				AudioComm.PLAYER_TYPE = AudioPlayerFactory.TYPE_STREAM_VAR_BUF;
			}
			else if ("5".equals(conf1))
			{
				AudioComm.PLAYER_TYPE = AudioPlayerFactory.TYPE_STREAM_MIN_BUF_NO_STOP;
			}
		}
		
		if (conf2 != null)
		{
			if ("1".equals(conf2))
			{
				// The rate goes to the three player classes named here; for example, conf2=2 sets
				// all three to 22050.
				AudioPlayerStatic.RATE = 44100;
				AudioPlayerStream100Buf.RATE = 44100;
				AudioPlayerStreamMinBuf.RATE = 44100;
			}
			else if ("2".equals(conf2))
			{
				AudioPlayerStatic.RATE = 22050;
				AudioPlayerStream100Buf.RATE = 22050;
				AudioPlayerStreamMinBuf.RATE = 22050;
			}
			else if ("3".equals(conf2))
			{
				AudioPlayerStatic.RATE = 16000;
				AudioPlayerStream100Buf.RATE = 16000;
				AudioPlayerStreamMinBuf.RATE = 16000;
			}
		}
		
		if (conf3 != null)
		{
			if ("1".equals(conf3))
			{
				AudioComm.PLAY_DATA_APPEND_0 = false;
			}
			else if ("2".equals(conf3))
			{
				AudioComm.PLAY_DATA_APPEND_0 = true;
			}
		}
		
		if (conf4 != null)
		{
			// The value "1" leaves everything as is; only "2" triggers the native call.
			if ("1".equals(conf4))
			{
			}
			else if ("2".equals(conf4))
			{
				AudioKeyDevice.native_method_3();
			}
		}
	}
	
	private static void log(String msg)
	{
		AudioKeyConfig.class.getSimpleName();
	}
}
