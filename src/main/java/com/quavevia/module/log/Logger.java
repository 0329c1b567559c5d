/*
 * Formats log messages with a level tag, timestamp and caller class name and, only after
 * setDebugEnable(true), appends them to numbered files under a TAG directory on external storage
 * and echoes them to logcat. The chosen file path is cached in the static filePath. The first
 * write resumes the highest-numbered existing file, and a message that would push that file past
 * MAX_LOG_FILE_SIZE moves logging to the first unused number.
 */
package com.quavevia.module.log;

import android.os.Environment;
import android.util.Log;

import com.quavevia.module.common.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	// Public
	public static final String TAG = "Quavevia";
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	// Private members
	private static final long MAX_LOG_FILE_SIZE = 1000000;
	private static final int LOG_LEVEL = DEBUG;
	private static String LOG_FILE_NAME = "app";
	private static String LOG_FILE_PATH = "app";
	private static boolean ENABLE_DEBUG = false;
	/**
	 * Null until the first file write, so a base name set later with setFilePath is used only from
	 * the next rotation.
	 */
	private static String filePath = null;

	/**
	 * Returns the first number with no file: with app_0.log and app_1.log present it returns
	 * app_2.log.
	 */
	private static String GetNextLogFilePath(String path) {
		if (path.trim().endsWith(File.separator) == false)
			path = new StringBuilder(path)
					.append(File.separator).toString();

		int counter = 0;

		while (true)
		{
			String currFilePath = new StringBuilder(path)
					.append(LOG_FILE_NAME)
					.append("_").append(counter).append(".log").toString();

			if (!Utils.isFileExist(currFilePath, false))
				return currFilePath;

			counter++;
		}
	}

	/**
	 * Returns the last existing file so logging resumes there: with app_0.log and app_1.log the
	 * scan stops at 2 and returns app_1.log, and with neither present it returns app_0.log.
	 */
	private static String findLastLogFilePath(String path)
	{
		String nextFilePath = "";
		String firstFilePath = "";
		int itr = 0;

		if (path.trim().endsWith(File.separator) == false)
			path = new StringBuilder(path)
					.append(File.separator).toString();

		while (true)
		{
			nextFilePath = new StringBuilder(path)
					.append(LOG_FILE_NAME)
					.append("_").append(itr).append(".log").toString();

			if (itr == 0)
				firstFilePath = nextFilePath;

			if (!Utils.isFileExist(nextFilePath, false))
				break;

			itr++;
		}

		// Reuse the last existing log file, or start with the first one
		if (itr == 0)
			nextFilePath = firstFilePath;
		else
			nextFilePath = new StringBuilder(path)
					.append(LOG_FILE_NAME)
					.append("_").append(itr - 1).append(".log").toString();

		return nextFilePath;
	}

	/**
	 * Any other value, including out-of-range ones, is tagged [ERROR].
	 */
	private static String getLogTypeString(int type)
	{
		if (type == DEBUG)
			return "[DEBUG]";
		else if (type == INFO)
			return "[INFO]";
		else if (type == WARNING)
			return "[WARNING]";
		else
			return "[ERROR]";
	}

	public static void log(int type, Class c, String msg) {
		String fullMessage = "";
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);
		StringBuilder sb = new StringBuilder();

		if (LOG_LEVEL < type)
			return;

		sb.append(getLogTypeString(type));
		sb.append(" - ");
		sb.append(sdf.format(new Date()));
		sb.append(" - ");
		sb.append(c.getName());
		sb.append(" : \n\r");
		sb.append(msg);

		fullMessage= sb.toString();

		if (ENABLE_DEBUG) {
			logToFile(fullMessage);
			logToLogcat(type, fullMessage);
		}
	}

	private static void logToFile(String msg) {
		BufferedOutputStream bos = null;
		File log = null;

		if (msg == null)
			return;

		msg = new StringBuilder(msg).append("\n\r").toString();

		if (filePath == null)
			filePath = findLastLogFilePath(Environment.getExternalStorageDirectory() + File.separator + TAG + File.separator);

		log = new File(filePath);

		// When the parent directory is missing it is created and the size check is skipped; only a
		// file that already exists can trigger rotation.
		if (!Utils.isParentPathExist(log)) {
			Utils.createPath(log);
		} else if (Utils.isFileExist(log, false)) {
			long fileSize = log.length();
			long freeSpace = MAX_LOG_FILE_SIZE - fileSize;
			int msgLength = msg.length();

			// For example, a 999990-byte file and a 20-character message leave 10 free, so the
			// message goes to the next unused file number.
			if (msgLength > freeSpace)
			{
				filePath = GetNextLogFilePath(Environment.getExternalStorageDirectory() + File.separator + TAG + File.separator);
				log = new File(filePath);
			}
		}

		try {
			bos = new BufferedOutputStream(new FileOutputStream(log, true));
			bos.write(msg.getBytes());
			bos.flush();

		} catch (IOException e) {
			Log.e(TAG, "Failed write log file");
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) { }
		}
	}

	private static void logToLogcat(int type, String msg) {
		switch(type) {
		case DEBUG:
			Log.d(TAG, msg);
			break;
		case INFO:
		// Unknown types fall through to info level, since the default label shares the INFO
		// branch.
		default:
			Log.i(TAG, msg);
			break;
		case WARNING:
			Log.w(TAG, msg);
			break;
		case ERROR:
			Log.e(TAG, msg);
			break;
		}
	}

	public static void setDebugEnable(Boolean enable)
	{
		ENABLE_DEBUG = enable;
	}

	public static void setFilePath(String log_path, String log_name)
	{
		LOG_FILE_NAME = log_name;
		LOG_FILE_PATH = log_path;
	}
}
