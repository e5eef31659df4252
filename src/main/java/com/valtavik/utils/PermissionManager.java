package com.valtavik.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions for the game's activity. The activity forwards onRequestPermissionsResult
 * here, and each request is answered once with the permissions that were not granted.
 */
public class PermissionManager
{
	public interface PermissionResult
	{
		/** notGranted is empty when every permission asked for is granted. */
		void onResult(String[] notGranted);
	}

	private final Activity mActivity;
	private final SparseArray<PermissionResult> mWaiting = new SparseArray<PermissionResult>();
	private final SparseArray<String[]> mAsked = new SparseArray<String[]>();
	private int mNextRequestCode = 1;

	public PermissionManager(Activity activity)
	{
		mActivity = activity;
	}

	public boolean checkPermissionGranted(String permission)
	{
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Answers at once with an empty array when all are granted. Otherwise the system is asked for
	 * the missing ones under a new request code, and the answer waits for its result.
	 */
	public void requestPermissions(String[] permissions, PermissionResult result)
	{
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions)
		{
			if (!checkPermissionGranted(permission))
			{
				missing.add(permission);
			}
		}

		if (missing.isEmpty())
		{
			result.onResult(new String[0]);
			return;
		}

		String[] asked = missing.toArray(new String[missing.size()]);
		int requestCode = mNextRequestCode++;
		mWaiting.put(requestCode, result);
		mAsked.put(requestCode, asked);
		ActivityCompat.requestPermissions(mActivity, asked, requestCode);
	}

	/**
	 * A request code that is not waiting (already answered or not ours) is ignored. An asked
	 * permission missing from the results (an interrupted request gives empty arrays) is not granted.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		PermissionResult result = mWaiting.get(requestCode);
		if (result == null)
		{
			return;
		}
		String[] asked = mAsked.get(requestCode);
		mWaiting.remove(requestCode);
		mAsked.remove(requestCode);

		List<String> answered = Arrays.asList(permissions);
		ArrayList<String> notGranted = new ArrayList<String>();
		for (String permission : asked)
		{
			int i = answered.indexOf(permission);
			if (i < 0 || results[i] != PackageManager.PERMISSION_GRANTED)
			{
				notGranted.add(permission);
			}
		}
		result.onResult(notGranted.toArray(new String[notGranted.size()]));
	}
}
