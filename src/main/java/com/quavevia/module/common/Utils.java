package com.quavevia.module.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class Utils
{
	/**
	 * Directories checked for an su binary.
	 */
	public static final String[] suPaths = {
			"/data/local/"
			,"/data/local/bin/"	
			,"/data/local/xbin/"
			,"/sbin/"
			,"/system/bin/"	
			,"/system/bin/.ext/"	
			,"/system/bin/failsafe/"	
			,"/system/sd/xbin/"	
			,"/system/usr/we-need-root/"
			,"/system/xbin/"	
		};
	
	/**
	 * method for base64 encoding
	 * 
	 * @param data data input
	 * @return new string
	 */
    public static String base64Encode (final byte[] data)
	{
		// Strips only newlines from the default-flag output, so the result is one line.
		String res = Base64.encodeToString(data, Base64.DEFAULT);
		res = res.replaceAll("\n", "");
		return res;
	}
    
    /**
	 * method for base64 decoding
	 * 
	 * @param data data input
	 * @return decoded bytes
	 */
    public static byte[] base64Decode (String data)
	{
		return Base64.decode(data, Base64.DEFAULT);
	}
    
    /**
     * helper method to create parent path
     * 
     * @param name filename
     */
    public static void createPath (File name)
    {
    	// Recurses up to the first existing ancestor, then creates each missing level on the way
    	// back.
    	if (name == null)
			return;
    	
		File parent = name.getParentFile();
		if (parent != null && !Utils.isFileExist(parent, true))
		{
			createPath(parent);
			parent.mkdirs();
		}	
    }
    
    /**
     * Method to delete file 
     * 
     * @param path the path of the file
     * @return true if success
     */
    public static boolean deleteFile (String path)
    {
    	try 
    	{
    		File file = new File(path);
    		// true only when the file was removed; false when it was not there, could not be
    		// removed, or on an exception.
    		return file.delete();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	
    }

    /**
	 * helper:convert byte[] to string (hex)
	 * 
	 * @param input input bytes
	 * @return upper-case hex string
	 */
    public static String byte2Hex(final byte[] input) 
    {
		StringBuffer txtBuffer = new StringBuffer();
		for (int i = 0; i < input.length; i++) 
		{
			txtBuffer.append(String.format("%02X", input[i]));
		}
		
		return txtBuffer.toString();
	}
    

    /**
     * helper method to get stack trace from throwable
     * @param thr - throwable object
     * @return String of stack trace
     */
    public static String getStackTrace (Throwable thr)
    {
    	final Writer result = new StringWriter();
    	final PrintWriter printWriter = new PrintWriter(result);
    	thr.printStackTrace(printWriter);   	
    	return result.toString();
    }
    
    /**
	 * helper:convert hex string to byte[]
	 * 
	 * @param text hex text
	 * @return byte[] result, or null if the text is not valid hex
	 */
    public static byte[] hex2Bytes (final String text) 
    {
    	try
    	{
	    	BigInteger val;
			// The "10" prefix keeps leading zero bytes, which BigInteger would otherwise drop;
			// that prefix byte is then removed. For example, "00FF" becomes 0x1000FF, so the bytes
			// are 10 00 FF and the result is 00 FF. Odd-length input breaks this, since the prefix
			// then shares a byte with the first digit.
			val =  new BigInteger("10" + text, 16);

	    	byte [] txt = val.toByteArray();
	    	
	    	byte [] res = new byte[txt.length - 1];
	    	System.arraycopy(txt, 1, res, 0, res.length);
	    	
	    	return res;
    	}
    	catch (Exception e)
    	{
    		// Both invalid hex and null input return null.
    		return null;
    	}
	}
    
    /**
     * Function to convert InputStream to String
     * 
     * @param in input stream
     * @return string with all lines joined without line separators
    * @throws IOException exceptions 
     */
    public static String inputStreamToString (InputStream in) throws IOException 
    { 
        String line;
        StringBuilder total = new StringBuilder(); 
        
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        while ((line = rd.readLine()) != null) 
        { 
            // Line breaks are discarded, so "a\nb" becomes "ab".
            total.append(line); 
        }
        
        rd.close();
        return total.toString(); 
    }
    
	/**
	 * helper:to check a path for existence of a file
	 * 
	 * @param name directory name
	 * @param checkDir true if directory
	 * @return true if file is exist
	 */
	public static boolean isFileExist (File name, boolean checkDir)
	{
		if (name == null)
		{
			return false;
		}
		
		// With checkDir false, an existing directory reports false.
		return name.exists() && (checkDir == name.isDirectory());
	}
	
	/**
	 * helper: is file available and not zero size
	 * 
	 * @param filePath key file path
	 * @return true if file exists
	 */
	public static boolean isFileExist (final String filePath)
	{
		File file = new File (filePath);
		if (file.exists () && file.length () > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * helper:check file if file is exist
	 * 
	 * @param filePath filepath
	 * @param checkDir true if directory
	 * @return true if file is exist
	 */
	public static boolean isFileExist (final String filePath, boolean checkDir)
	{
		File file = new File (filePath);
		return file.exists () && (checkDir == file.isDirectory());
	}
	
	/**
	 * helper:check if device >= sdk 16
	 * 
	 * @return true if current device's api level is more than equal to 16
	 */
	public static boolean isMoreThanEqualSDK16()
	{
		boolean res=false;

		if (android.os.Build.VERSION.SDK_INT>=16)
			res = true;
		
		return res;
	}
	
	/**
	 * helper:check if device >= sdk 21
	 * 
	 * @return true if current device's api level is more than equal to 21
	 */
	public static boolean isMoreThanEqualSDK21()
	{
		boolean res=false;

		if (android.os.Build.VERSION.SDK_INT>=21)
			res = true;
		
		return res;
	}
	
	/**
	 * helper:check if device >= sdk 22
	 * 
	 * @return true if current device's api level is more than equal to 22
	 */
	public static boolean isMoreThanEqualSDK22()
	{
		boolean res=false;

		if (android.os.Build.VERSION.SDK_INT>=22)
			res = true;
		
		return res;
	}
	
	/**
	 * helper:check if device >= sdk 23
	 * 
	 * @return true if current device's api level is more than equal to 23
	 */
	public static boolean isMoreThanEqualSDK23()
	{
		boolean res=false;

		if (android.os.Build.VERSION.SDK_INT>=23)
			res = true;
		
		return res;
	}
	
	/**
	 * helper: is file's parent path exist
	 * 
	 * @param name filename
	 * @return true if file's parent path exist
	 */
	public static boolean isParentPathExist (File name)
	{
		if (name == null)
			return false;
		
		File parent = name.getParentFile();
		return (parent == null) 
				? true : (parent.exists() && parent.isDirectory());
	}
	
	/**
	 * helper: check the current thread against the ui thread
	 * 
	 * @return true if the current thread is the main (ui) thread
	 */
	public static boolean isUIThread ()
    {
    	if (Looper.myLooper() != null && 
    			Looper.myLooper() == Looper.getMainLooper())
    		return true;
    	
    	return false;
    }
	
	/**
     * Function to create random string
     * 
     * @param length length of the string
     * @return randomized string
     */
    public static String randomString (int length)
    {
    	@SuppressLint("TrulyRandom")
		String initVector = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    	
    	final char[] iVchar = initVector.toCharArray();

    	// SecureRandom is used so the output is unpredictable. A length of 0 gives an empty
    	// string; a negative length throws.
    	final Random mRandom = new SecureRandom();
    	final char[] buff = new char[length];

    	for (int count=0; count<buff.length; count++) 
    	{
    		buff[count] = iVchar[mRandom.nextInt(iVchar.length)];
    	}
    	
    	return new String (buff);
    }

    /**
     * helper method to read file from context and then return the byte array
     * 
     * @param context The context to be used
     * @param filename the filename to read from (without a path)
     * @return byte[]
     */
    public static byte[] readFileFromContext (Context context, String filename)
    {
    	FileInputStream fis = null;
    	
    	try 
    	{
    		File file = context.getFileStreamPath(filename);
    		if (file == null)
    		{
    			return null;
    		}
    		
    		final long size = file.length();
    		// Missing and empty files both return null.
    		if (size <= 0)
    		{
    			return null;
    		}
		
			fis = context.openFileInput(filename);
			
			final byte[] data = new byte[(int)size];
			// A single read call; fewer bytes may be read than the size, and the rest stay zero.
			fis.read(data);
		
			return data;
    	} 
    	catch (IOException e) 
    	{
		} 
		finally 
		{
			try 
			{
				if (fis != null)
					fis.close();
			} 
			catch (IOException e) { }
		}
    	
    	return null;
    }
    
    /**
     * helper method to write file to context
     * 
     * @param context the context to be used
     * @param filename the filename to write (without a path)
     * @param mode the open mode
     * @param data array of byte to write
     * @return boolean
     */
    public static boolean writeFileFromContext (Context context, String filename, 
    		int mode, byte[] data)
    {
    	FileOutputStream fos = null;
    	
    	try
    	{
    		fos = context.openFileOutput(filename, mode);
    		fos.write(data);
    		fos.flush();
    		return true;
    	}
		catch (IOException e) 
		{
			// On failure the target file may be left partly written.
			return false;
		}
    	finally
    	{
    		try 
    		{
    			if (fos != null)
    				fos.close();
			} 
    		catch (IOException e) { }
    	}
    }
    
}
