// Stand-in for the MAT SDK's install receiver (com.mobileapptracker.Tracker): it keeps the Play
// Store's install referrer for the measurements MobileAppTracker logs.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {

    static final String PREFS = "mat_referrer";
    static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
        Log.i(MobileAppTracker.TAG, "install referrer: " + referrer);
    }
}
