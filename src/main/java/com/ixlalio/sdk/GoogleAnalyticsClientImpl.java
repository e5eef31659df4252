/*
 * Sends session start and stop as app_session events with session_in and session_out actions,
 * through one Tracker built at construction from the shared GoogleAnalytics instance. The sandbox
 * flag picks which of two tracker ids is used.
 */
package com.ixlalio.sdk;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsClientImpl implements GoogleAnalyticsClient {
    private Tracker mTracker;
    public GoogleAnalyticsClientImpl(Context context, boolean sandbox) {
        GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
        mTracker = instance.newTracker((sandbox)?"UA-XXXXXXXX-1":"UA-XXXXXXXX-2");
    }
    @Override
    public void sendStartSession() {
        sendEvent("app_session", "session_in");
    }
    @Override
    public void sendEvent(String category, String action) {
        // Each event carries only a category and an action, with no label or value.
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
    @Override
    public void sendStopSession() {
        sendEvent("app_session", "session_out");
    }
}
