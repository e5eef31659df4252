/*
 * Unity host activity that keeps the window in sticky immersive full-screen mode on API 19+. It
 * passes battery level and charging state from the battery broadcast to HWUtils, and forwards
 * launch data, memory warnings, keyboard changes and permission results to helpers. onCreate sets
 * up the permission manager, immersive mode and battery receiver, and onDestroy removes the
 * receiver. Immersive mode is applied again on resume, on focus gain and on any system UI
 * visibility change.
 */
package com.valtavik.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.valtavik.utils.HWUtils;
import com.valtavik.utils.Log;
import com.valtavik.utils.PermissionManager;
import com.valtavik.utils.UIKeyboard;
import com.prime31.UnityPlayerNativeActivity;

public class MainActivity extends UnityPlayerNativeActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private PermissionManager mPermissionManager;
	private BroadcastReceiver batteryReceiver;

	/**
	 * Shared by onCreate, onResume, the focus handler and the visibility listener; each run sets
	 * the whole flag set again.
	 */
	private Runnable setImmersiveMode = new Runnable() {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public void run()
		{
			final View decor = getWindow().getDecorView();
			// Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them only
			// briefly, and the layout flags keep content sized as if the bars were hidden.
			final int mode = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			decor.setSystemUiVisibility(mode);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A startup failure here shows a dialog instead of crashing; the battery registration
		// after this block still runs.
		try
		{
			super.onCreate(savedInstanceState);

			mPermissionManager = new PermissionManager(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				setImmersiveMode.run();

				// When the system shows the bars again, this listener fires and hides them.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						setImmersiveMode.run();
					}
				});
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			runOnUiThread(new Runnable() {
				public void run()
				{
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Unknown error")
							.setMessage(
									"There is an unkonown error while starting the application. Try to reboot phone and restart this app.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
				}
			});
		}

		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast at once
		// and the call below reads the current state without waiting. onDestroy unregisters it.
		Intent batteryStatus = registerReceiver(batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				getBatteryStatusFromIntent(intent);
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		getBatteryStatusFromIntent(batteryStatus);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(batteryReceiver);

		super.onDestroy();
	}

	public void requestFocusToPlayer()
	{
		mUnityPlayer.requestFocus();
	}

	private void getBatteryStatusFromIntent(Intent intent)
	{
		// Level is divided by scale, e.g. 45/100 gives 0.45; if both extras are missing, the
		// defaults give 1/1 = 1.0.
		final float batteryLevel = (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1) / (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		// EXTRA_PLUGGED is 0 on battery and non-zero for any power source.
		final boolean chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		
		HWUtils.setBatteryStatus(batteryLevel, chargingStatus);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// getDataString returns null when the new intent carries no data URI.
		HWUtils.setAppLaunchUrl(intent.getDataString());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			setImmersiveMode.run();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		Log.d("onLowMemory");

		HWUtils.invokeLowMemotyWarning();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		Log.d("onTrimMemory level: " + level);

		// Every trim level raises the same warning as onLowMemory.
		HWUtils.invokeLowMemotyWarning();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		UIKeyboard.getInstance().onKeyboardTypeChanged(newConfig.keyboard);

		super.onConfigurationChanged(newConfig);
	}

	// Re-apply immersive mode once the window regains focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus)
		{
			setImmersiveMode.run();
			// Besides the immediate call, a second pass is queued on the decor view 100 ms later,
			// which sets the flags again if they changed in between.
			getWindow().getDecorView().postDelayed(setImmersiveMode, 100);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result)
	{
		// Delegates unchanged to the manager created in onCreate.
		mPermissionManager.onRequestPermissionsResult(requestCode, permissions, result);
	}

	public PermissionManager getPermissionManager()
	{
		return mPermissionManager;
	}

}
