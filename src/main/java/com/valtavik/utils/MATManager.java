/*
 * Lazy singleton around the MobileAppTracker SDK. init must run first, because didBecomeActive,
 * action and purchase all use the matInstance it sets. init passes device identifiers from UDID,
 * preferring the advertising ID over the Android ID. receiveInstall builds its own Tracker and
 * does not depend on init.
 */
package com.valtavik.utils;

import android.content.Context;
import android.content.Intent;

import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.Tracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class MATManager {
	
	private static MATManager mInstance;
	/**
	 * Stays null until init runs.
	 */
	private MobileAppTracker matInstance;
	
	public MATManager(){}
	
	public static MATManager getInstance() {
		if (mInstance == null) {
			mInstance = new MATManager();
		}
		return mInstance;
	}
	
	public void init(String advertId, String conversionKey) {
		
		// The application context is passed so the SDK does not hold on to the activity.
		MobileAppTracker.init(UnityPlayer.currentActivity.getApplicationContext(), advertId, conversionKey);
		
		matInstance = MobileAppTracker.getInstance();

		// Collect Google AID
		if (UDID.isGoogleAIDAvailable()) {
			// Set the Google Advertising ID and if ad tracking is limited
			matInstance.setGoogleAdvertisingId(UDID.getGoogleAID(), UDID.isLATEnabled());
    	}
    	else {
    		// Set the Android ID
    		matInstance.setAndroidId(UDID.getAndroidId());
    	}

		// Set Device ID
		matInstance.setDeviceId(UDID.getDeviceId());

		// Set MAC address
		if (UDID.getMacAddr() != null && ! UDID.getMacAddr().isEmpty()) {
			matInstance.setMacAddress(UDID.getMacAddr());
		}
		
	}
	
	public void didBecomeActive() {
		// Referral sources are read from the current activity before the session is measured.
		matInstance.setReferralSources(UnityPlayer.currentActivity);
		matInstance.measureSession();
	}
	
	public void action(String accountId, String actionName) {
		matInstance.setUserId(accountId);
		matInstance.measureAction(actionName);
	}
	
	public void purchase(String accountId, String productId, double revenue, String refId) {
		// Records one unit at the full revenue, with revenue * 0.7 as the fourth argument; 9.99
		// gives 6.993.
		MATEventItem item = new MATEventItem(productId, 1, revenue, revenue * 0.7);
		ArrayList<MATEventItem> items = new ArrayList<MATEventItem>();
		items.add(item);
		matInstance.setUserId(accountId);
		// The user id is set before each measured action, so events carry the latest account.
		matInstance.measureAction ("purchase", items, item.revenue, "USD", refId);
	}
	
	public void receiveInstall(Context ctx, Intent intent) {
		// A fresh Tracker is given the install intent on each call.
		Tracker tracker = new Tracker();
		tracker.onReceive(ctx, intent);
	}
	
}
