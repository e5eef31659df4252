/*
 * Wraps android.util.Log with the tag "Unity" and a "[Native] " prefix, and drops every message
 * until enable() is called. startSystemLogging runs logcat on a background thread and streams its
 * output into a file.
 */
package com.valtavik.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Log
{
	private static final String TAG = "Unity";

	/**
	 * Static and set only by enable(); nothing here turns logging back off.
	 */
	private static boolean enabled = false;
	
	public static void enable()
	{
		enabled = true;
	}	

	/**
	 * A background thread copies logcat output into filename, overwriting it, until the stream
	 * ends. A failure to open or write the file is logged and ends logcat. The start message below
	 * is logged only when logging is enabled.
	 */
	public static void startSystemLogging(final String filename) {
		Thread processLogThread = new Thread(new Runnable() {
			@Override
			public void run() {	
				// "-v time" prefixes each logcat line with its date and time.
				String[] cmd = { "logcat","-v","time" };
				try {
					Process process = Runtime.getRuntime().exec(cmd);
					byte[] buffer = new byte[4096];
					FileOutputStream fOut = null;
					InputStream inputStream = process.getInputStream();
					try {
						fOut = new FileOutputStream(new File(filename));
						int bytesRead;
						// read() returns -1 once logcat's output stream ends, which ends the copy
						// loop.
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							fOut.write(buffer, 0, bytesRead); // append data
						}
					} catch (Exception e) {
						Log.e("Exception while writing log: " + e);
						// logcat is stopped on a write failure so it does not keep running with
						// nothing reading its output.
						process.destroy();
						return;
					} finally {
						if (fOut != null) {
							try {
								fOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					Log.e("Exception while opening log: " + e);
					e.printStackTrace();
				}
			}
		});
		processLogThread.start();
		
		d("Start system log to " + filename);
	}

	public static void e(String message)
	{
		if(enabled)
		{	    	
			android.util.Log.e(TAG, "[Native] " + message);
		}
	}

	public static void d(String message)
	{
		if(enabled)
		{
			android.util.Log.d(TAG, "[Native] " + message);
		}
	}

	public static void i(String message)
	{
		if(enabled){
			android.util.Log.i(TAG, "[Native] " + message);
		}
	}

	public static void w(String message)
	{
		if(enabled){
			android.util.Log.w(TAG, "[Native] " + message);
		}
	}

	public static void v(String message)
	{
		if(enabled)
		{
			android.util.Log.v(TAG, "[Native] " + message);
		}
	}
}
