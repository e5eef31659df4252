/*
 * Bridges Google Cloud Messaging registration and notification data to Unity. register checks Play
 * services on the UI thread, obtains a registration id in a background AsyncTask, and reports
 * success or failure to the Unity object GoogleCloudMessagingManager through
 * HWUtils.UnitySendMessage. checkForNotification hands Unity the JSON that a notification tap
 * stored on the activity intent, and invokeNotification forwards JSON for messages arriving while
 * the app is in the foreground. register and checkPlayServices dereference
 * UnityPlayer.currentActivity, so the Unity activity must exist when they run.
 */
package com.valtavik.service;

import android.os.AsyncTask;
import android.util.Log;

import com.valtavik.utils.HWUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GCMManager {

    public static final String NOTIFICATION_EXTRA = "notificationData";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

    public static void register (final String senderId) {

        // The AsyncTask is created on the UI thread, as AsyncTask requires on older platform
        // versions; gcm.register blocks, so it runs in doInBackground.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkPlayServices()) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance (UnityPlayer.currentActivity);
                                String regid = gcm.register(senderId);
                                invokeRegisterSuccess(regid);
                            } catch (IOException ex) {
                                invokeRegisterFail(ex.getMessage());
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            //TODO: add something here?
                        }
                    }.execute(null, null, null);
                }
                else
                    invokeRegisterFail ("There is no google play services.");
            }
        });
    }

    static void invokeRegisterSuccess(String regId) {
        HWUtils.UnitySendMessage("GoogleCloudMessagingManager", "InvokeRegisterSuccess", regId);
    }

    static void invokeRegisterFail (String error) {
        HWUtils.UnitySendMessage("GoogleCloudMessagingManager", "InvokeRegisterFail", error);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code gives false and is logged,
     * with a separate message when the user could resolve the error.
     */
    static boolean checkPlayServices() {
        boolean result = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            result = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e("Unity", "There is no Google PLay services on this device.");
            } else {
                Log.i("Unity", "This device is not supported.");
            }
        }
        return result;
    }

    /**
     * Returns a one-element array with the stored JSON, or an empty array; removing the extra
     * makes this one-shot, so a second call for the same launch returns empty.
     */
    public static String[] checkForNotification() {

        String[] result;

        if (UnityPlayer.currentActivity != null
                && UnityPlayer.currentActivity.getIntent() != null
                && UnityPlayer.currentActivity.getIntent().hasExtra(NOTIFICATION_EXTRA)){

            String notificationJson = UnityPlayer.currentActivity.getIntent().getStringExtra(NOTIFICATION_EXTRA);
            result = new String[] { notificationJson };

            UnityPlayer.currentActivity.getIntent().removeExtra (NOTIFICATION_EXTRA);
        }
        else {
            result = new String[]{};
        }

        return result;
    }

    public static void invokeNotification (String data) {
        HWUtils.UnitySendMessage("GoogleCloudMessagingManager", "InvokeNotification", data);
    }
}
