package com.ixlalio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixlalio.util.Logger;

/**
 * Receiver to catch the referrer intent from google play
 * Intent should be declared something like this:
 *     &lt;receiver
 android:name="com.ixlalio.sdk.InstallReferrerBroadcastReceiver"
 android:exported="true">
 &lt;intent-filter>
 &lt;action android:name="com.android.vending.INSTALL_REFERRER" />
 &lt;/intent-filter>
 &lt;/receiver>
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    private static final String PREFERENCES_NAME = "com.ixlalio";
    private static final String PREF_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // Only the Play install referrer action is stored. A later referrer overwrites the earlier
        // one.
        if (referrer != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            pref.edit().putString(PREF_KEY, referrer).apply();
        }
    }

    /**
     * Appends the stored referrer as query parameters: "a=1&b=2" adds a=1 and b=2. A pair without
     * "=" throws at pair[1], and the exception is caught. Pairs already appended stay, and the rest
     * are dropped. With "a=1=2", only a=1 is added.
     */
    static public Uri.Builder withReferrer(Context context, Uri.Builder builder) {
        String referrer = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREF_KEY, null);
        if (referrer != null) {
            try {
                for (String keyValue : referrer.split("&")) {
                    String[] pair = keyValue.split("=");
                    builder.appendQueryParameter(pair[0], pair[1]);
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        return builder;
    }
}
