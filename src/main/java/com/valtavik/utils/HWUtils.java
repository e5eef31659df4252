/*
 * Static helpers that the Unity game's Java side calls, almost all through
 * UnityPlayer.currentActivity, so most need a live activity when called. They cover login-token
 * storage and lookup across content providers, launch and install URLs, device and memory probes,
 * an HTML dialog, clipboard, locale mapping, and local notifications scheduled through
 * AlarmManager. Process-wide static state is kept here: a cached launch URL, a battery level
 * pushed in by setBatteryStatus, and the time of the last memory warning. That last value
 * throttles messages sent back to Unity through UnitySendMessage.
 */
package com.valtavik.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HWUtils {

	/**
	 * Same shape as getUri("com.valtavik.provider"): the content URI for this app's own "logintoken"
	 * path.
	 */
	public static final Uri URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.valtavik.provider").appendPath("logintoken").build();
	/**
	 * Milliseconds of the last memory warning sent; starting at 0 lets the first call always pass
	 * the 60-second check.
	 */
	private static long lastMemoryWarning = 0;
	/**
	 * null means the launch intent has not been read yet; "" means it was read or cleared and
	 * holds no URL.
	 */
	private static String appLaunchUrl = null;
	/**
	 * Treated as full until setBatteryStatus supplies a real level.
	 */
	private static float battery = 1;
	private static boolean charging = false;

	//Store login token to prefs
	public static void setLastLoginInfo(String loginToken, String type) {
		// commit() writes synchronously, so the values are on disk when this method returns.
		SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("token", loginToken);
		ed.putString("type", type);
		ed.putLong("date", System.currentTimeMillis());
		ed.commit();
	}

	//Retrieve login token from last provider
	public static String getLastLoginToken(String[] authorities) {
		// Column 0 is read as the token; null is returned when no provider gave a row, and the
		// chosen cursor is closed here after reading.
		String lastToken = null;
		Cursor resCursor = getCursorToLastAppProvider(authorities);

		if (resCursor != null && resCursor.getCount() >= 1) {
			resCursor.moveToFirst();
			lastToken = resCursor.getString(0);
			resCursor.close();
		}
		return lastToken;
	}

	//Retrieve login type from last provider
	public static String getLastLoginType(String[] authorities) {
		// Same lookup as getLastLoginToken but reads column 1 as the type; each call queries every
		// provider again.
		String lastType = null;
		Cursor resCursor = getCursorToLastAppProvider(authorities);

		if (resCursor != null ) {
			int count = resCursor.getCount();
			if (count >= 1) {
				resCursor.moveToFirst();
				lastType = resCursor.getString(1);
			}
			resCursor.close();
		}
		return lastType;
	}

	/**
	 * Queries each authority in order and keeps one non-empty cursor, already moved to its first
	 * row; the caller owns and must close it, and null means none had rows. For example, if A
	 * returns 2 columns, B returns 3 with column 2 = 100 and C returns 3 with column 2 = 50, then
	 * A is kept first, B replaces it and C is dropped.
	 */
	static Cursor getCursorToLastAppProvider(String[] authorities) {
		Cursor lastCursor = null;

		for (String authority : authorities) {
			try {
				// Any exception for one authority is caught below, logged, and the loop moves on
				// to the next authority.
				Cursor resCursor = UnityPlayer.currentActivity.getContentResolver().query(getUri(authority), null, null, null, null);

				if (resCursor != null && resCursor.getCount() > 0) {
					resCursor.moveToFirst();

					if (lastCursor == null){
						lastCursor = resCursor;
					} else if (lastCursor != null && resCursor.getColumnNames().length > 2) {
						if (lastCursor.getColumnNames().length < 3) {
							lastCursor.close();
							lastCursor = resCursor;
						} else {
							if (resCursor.getLong(2) > lastCursor.getLong(2)) {
								lastCursor.close();
								lastCursor = resCursor;
							}
						}
					}
				}
				// Empty cursors and those not kept are closed; the kept one is closed by the caller.
				if (resCursor != null && resCursor != lastCursor) resCursor.close();
			} catch(Exception e) {
				Log.w("Failed to find provider for " + authority);
				Log.e(e.getMessage() + "\n" + e.getStackTrace());
			}
		}

		return lastCursor;
	}

	static Uri getUri(String authority) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("logintoken").build();
	}

	/**
	 * True when at least one activity can handle ACTION_VIEW for the URL; MATCH_DEFAULT_ONLY
	 * counts only activities that accept the default category.
	 */
	public static boolean canOpenUrl(String url)
	{
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		Intent dummyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		List<ResolveInfo> activities = packageManager.queryIntentActivities(dummyIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	/**
	 * Reads the launch intent's data once and caches it, so later calls return the cache until
	 * setAppLaunchUrl or clearAppLaunchUrl replaces it; storing "" rather than null stops a
	 * re-read.
	 */
	public static String getAppLaunchUrl() {
		if(appLaunchUrl == null){
			if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getIntent() != null && UnityPlayer.currentActivity.getIntent().getDataString() != null){
				appLaunchUrl = UnityPlayer.currentActivity.getIntent().getDataString();
			}
			else {
				appLaunchUrl = "";
			}
		}
		return appLaunchUrl;
	}

	public static void clearAppLaunchUrl(){
		// Using "" rather than null keeps getAppLaunchUrl from reading the intent data again.
		appLaunchUrl = "";
	}

	public static void setAppLaunchUrl(String url) {
		// Passing null makes the next getAppLaunchUrl read the activity's intent again.
		appLaunchUrl = url;
	}

	public static String getInstallUrl() {
		// Reads the referrer string that InstallTrackingReceiver saved under "url"; null until
		// such a broadcast has been stored.
		SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(InstallTrackingReceiver.INFO_NAME, Context.MODE_PRIVATE);
		return prefs.getString("url", null);
	}

	/**
	 * True for preinstalled system apps and for updated system apps; false also when the package
	 * lookup fails.
	 */
	public static boolean isSystemApp() {
		boolean systemFlag = false;
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName() ,0);
			if(  (info.flags & ApplicationInfo.FLAG_SYSTEM) !=0 || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){
				systemFlag = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return systemFlag;
	}

	public static int getBundleVersionCode() {
		// -1 is returned if any exception occurs while reading the package info.
		int retValue = -1;
		try {
			Context context =  UnityPlayer.currentActivity.getApplicationContext();
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			retValue = pinfo.versionCode;
		} catch (Exception e) {
		}
		return retValue;
	}

	public static boolean isGooglePlayInstalled() {
		boolean installed = false;
		try
		{
			// Only NameNotFoundException is caught; it means the "com.android.vending" package is
			// absent.
			UnityPlayer.currentActivity.getApplicationContext().getPackageManager().getPackageInfo("com.android.vending", 0 );
			installed = true;
		} catch( PackageManager.NameNotFoundException e ) {
			installed = false;
		}
		return installed;    
	}

	/**
	 * Parses the first line of /proc/meminfo, such as "MemTotal:  2048000 kB", and turns kB into
	 * bytes: 2048000 * 1024 = 2097152000. If the file cannot be read, the default of 1 GiB is
	 * returned.
	 */
	public static synchronized long readTotalRam() {
		long totalRam = 1024*1024*1024;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			String[] values = load.split(":");
			String ram = values[1].trim();
			String[] result = ram.split("\\s+");
			totalRam = Long.parseLong(result[0].trim()) * 1024;
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return totalRam;
	}
	
	public static long getAvailableMemory() {
		ActivityManager actManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		
		// availMem is in bytes, as reported by ActivityManager.
		return memInfo.availMem;
	}
	
	public static boolean isLowMemory() {
		ActivityManager actManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		
		return memInfo.lowMemory;
	}

	/**
	 * The dialog is built on the UI thread and its message is parsed as HTML. The movement method
	 * is set only after show(), because the message TextView exists only once the dialog is shown;
	 * it lets links in the text respond to taps.
	 */
	public static void showLinkifyDialog(final String title, final String message, final String button,
			final DialogInterface.OnClickListener listener){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				AlertDialog d  = new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle(title)
				.setPositiveButton(button, listener)
				.setMessage(Html.fromHtml(message))
				.show();
				((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
	}

	/**
	 * Sends "InvokeMemoryWarning" to the Unity object "HWUtils" at most once per 60 seconds,
	 * whether or not the send succeeds. For example, calls at T, T+30 s and T+61 s send only the
	 * first and the third.
	 */
	public static void invokeLowMemotyWarning(){
		long time = System.currentTimeMillis();
		if(time - lastMemoryWarning > 60 * 1000){
			UnitySendMessage("HWUtils", "InvokeMemoryWarning", "");
			lastMemoryWarning = time;
		}
	}

	/**
	 * Returns the value from the first line starting with "bogomips", ignoring case, so "BogoMIPS
	 * : 38.40" gives 38.4. It returns 5000 when the file cannot be read or has no such line.
	 */
	public static float getBogoMips()
	{
		float bogo = 5000F;
		try
		{
			String str = null;      
			RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");      
			while ((str = reader.readLine()) != null)
			{          
				if (str.toLowerCase().startsWith("bogomips")) 
				{              
					bogo = Float.parseFloat(str.split(":")[1].trim());
					break;          
				}      
			}      
			reader.close();
		}      
		catch (IOException ex) 
		{          
			ex.printStackTrace();
		}
		return bogo;
	}

	/**
	 * Reads cpu0's maximum frequency in kHz; 1500000 (1.5 GHz) is returned if the file cannot be
	 * read.
	 */
	public static long getMaxCpuFreq()
	{
		long maxFreq = 1500000; // kHz
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");      
			String load = reader.readLine();
			maxFreq = Long.parseLong(load);
			reader.close();
		}      
		catch (IOException ex) 
		{          
			ex.printStackTrace();
		}
		return maxFreq;
	}

	public static SharedPreferences getSharedPreferences(String name)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Battery values are pushed in by the caller; nothing here reads them from the system.
	 */
	public static void setBatteryStatus(float level, boolean chargingF){
		battery = level;		
		charging = chargingF;
	}
	
	public static float getBatteryChargeLevel(){
		// While charging, 1 is reported whatever level was stored.
		if(charging){
			return 1;
		}
		return battery;
	}
	
	/**
	 * Java reports Hebrew and Indonesian with the old codes "iw" and "in"; these and Bokmål "nb"
	 * become "he", "id" and "no". Chinese gets a region suffix only for TW and CN, and every other
	 * locale returns its bare language code.
	 */
	public static String getLanguage(){
		Locale locale = Locale.getDefault();
		if (locale == null){
			return "en";
		}
		if (locale.getLanguage().equals("iw")){
			return "he";
		} else if (locale.getLanguage().equals("in")){
			return "id";
		} else if (locale.getLanguage().equals("nb")){
			return "no";
		}
		else if (locale.getLanguage().equals("zh")){
			if(locale.getCountry().equals("TW") || locale.getCountry().equals("CN")){
				// Taiwan returns "zh-rTW", China returns "zh-rCN", any other country returns "zh"
				return locale.getLanguage() + "-r" + locale.getCountry();
			}
		}
		return locale.getLanguage();
	}

	public static void copyToClipboard(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The clipboard service is fetched and set on the UI thread and gets plain text
				// only.
				ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(text);
			}
		});
	}

	public static int scheduleNotification(long interval, String title, String text){
		// Schedules without an "icon" extra.
		return scheduleNotification(interval, title, text, null);
	}

	public static int scheduleNotification(long interval, String title, String text, String iconName) {
		// The random id serves as both the request code of the PendingIntent and the
		// "notificationId" extra, so cancelNotification can rebuild a matching PendingIntent from
		// the id alone.
		int notificationId = new Random().nextInt();
		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmNotificatonReceiver.class);
		intent.putExtra("title", title);       
		intent.putExtra("text", text);
		if(iconName != null){
			intent.putExtra("icon", iconName);
		}
		intent.putExtra("notificationId", notificationId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);        
		AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// Set the alarm; interval is in seconds
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + interval * 1000, pendingIntent);
		return notificationId;
	}

	/**
	 * Extras are ignored when PendingIntents are matched, so the same receiver class plus the same
	 * request code finds the scheduled alarm. Each step has its own try, so a failed alarm cancel
	 * still removes any notification shown under that id.
	 */
	public static void cancelNotification(int notificationId) {
		try {
			Intent intent = new Intent(UnityPlayer.currentActivity, AlarmNotificatonReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		catch(Exception e) {
			Log.e("Error cancelling notification: " + e);
		}

		try {
			NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
		} catch (Exception e) {
			Log.e("Error cancelling existing notification: " + e);
		}
	}

	/**
	 * Removes this app's shown notifications only; alarms still pending are not cancelled and can
	 * post later.
	 */
	public static void cancelAllNotifications() {
		try{
			NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch (Exception e) {
			Log.e("Error cancelling all notifications");
		}		
	}
	
	/**
	 * Compares the package of the top activity in the most recent running task with c's package.
	 * It returns false for a null context or on any exception.
	 */
	public static boolean isAppInForeground(Context c){
		
		if(c == null){
			return false;
		}
		
		try {
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		    List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		    String componentInfo = taskInfo.get(0).topActivity.getPackageName();
		    String currentPackage = c.getPackageName();
		    return currentPackage.equals(componentInfo);
		}
		catch(Exception e){
			Log.e("isAppInForeground exception: " + e);
		}
		
		return false;
	}

	/**
	 * Returns installed package names joined by commas, for example "a.b,c.d"; deleteCharAt
	 * removes the trailing comma.
	 */
	public static String getInstalledApps() {
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		if(c != null) {
			List<ApplicationInfo> packages = c.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			StringBuilder sb = new StringBuilder();
			for (ApplicationInfo p : packages) {
			    sb.append(p.packageName).append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Forwards to Unity only while an activity exists and, from API 17 on where isDestroyed is
	 * available, is not destroyed. A null parameter is sent as "". The result is true only when
	 * the call returned without throwing.
	 */
	public static boolean UnitySendMessage(String object, String method, String parameter) {
		if(UnityPlayer.currentActivity != null && 
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !UnityPlayer.currentActivity.isDestroyed())) {
			try {
				Log.i("UnitySendMessage to " + object + " on " + method + " with " + parameter);
				UnityPlayer.UnitySendMessage(object, method, parameter == null ? "" : parameter);
				return true;
			} catch (Exception e) {
				Log.e("Error in send message: " + e);
			}
		}
		return false;
	}
}
