/*
 * Wraps one static Google Analytics tracker for Unity. init must run first: it creates the tracker
 * for _Key, and until then trackScreen and sendEvent do nothing.
 */
package com.valtavik.service;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalyticsManager {

    private static Tracker tracker;

    public static void init (String _Key, boolean _Debug) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance (UnityPlayer.currentActivity);

        if (_Debug) {
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            // Debug mode logs verbosely and uses dry run, so hits are built but not sent.
            analytics.setDryRun(true);
        }

        // Queued hits are dispatched every 20 seconds.
        analytics.setLocalDispatchPeriod (20);
        tracker = analytics.newTracker (_Key);
        tracker.enableExceptionReporting (true);
    }

    public static void trackScreen (String _Screen) {

        if (tracker != null) {
            // The screen name stays set on the tracker, so later events carry it as well.
            tracker.setScreenName (_Screen);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public static void sendEvent (String _Category, String _Action, String _Label, long _Value) {

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(_Category)
                    .setAction(_Action)
                    .setLabel(_Label)
                    .setValue(_Value)
                    .build());
        }
    }
}
