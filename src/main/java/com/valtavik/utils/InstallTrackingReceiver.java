/*
 * Handles the install referrer broadcast. It saves the "referrer" extra in private preferences
 * under "url", where HWUtils.getInstallUrl reads it. It then hands the same intent, in turn, to
 * the analytics, Adjust and AppsFlyer receivers and finally to MATManager.
 */
package com.valtavik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public final class InstallTrackingReceiver extends BroadcastReceiver {
	public static String INFO_NAME = "casino.utminfo";

	static final String CAMPAIGN_KEY = "referrer";
	static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra may be null; in that case null is stored and logged as "null".
		String urlParameters = intent.getStringExtra(CAMPAIGN_KEY);		
        android.util.Log.d("Install params", String.valueOf(urlParameters));
        
        SharedPreferences prefs = context.getSharedPreferences(INFO_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("url", urlParameters);
		// commit() writes before the other receivers run, so the URL is saved even if one of them
		// throws.
		editor.commit();
		
		// Each receiver is created fresh and called directly, so every SDK sees this one
		// broadcast; an exception in one stops those after it.
		CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
		receiver.onReceive(context, intent);
		
		AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
		adjustReceiver.onReceive(context, intent);
		
		SingleInstallBroadcastReceiver appsflyerReceiver = new SingleInstallBroadcastReceiver();
		appsflyerReceiver.onReceive(context, intent);
		
		MATManager.getInstance().receiveInstall(context, intent);
    } 
}
