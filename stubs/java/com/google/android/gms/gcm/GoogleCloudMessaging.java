// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging):
// register makes a registration id once per sender list and keeps it in the app's preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_registrations";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(senders, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senders, regId).commit();
        }
        return regId;
    }
}
