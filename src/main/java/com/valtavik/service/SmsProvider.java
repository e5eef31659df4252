package com.valtavik.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SmsProvider {

    Activity getActivity() {

        Activity result = null;
        try {
            result = UnityPlayer.currentActivity;
            // Returns null when no Unity activity exists.
            if (result == null) Log.e("SmsProvider", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
        } catch (Exception e) {
            Log.i("SmsProvider", "error getting currentActivity: " + e.getMessage());
        }
        return result;
    }

    /**
     * Exceptions from r are logged and swallowed so they never propagate out of the UI-thread
     * task.
     */
    void runOnUiThread (final Runnable r) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch(Exception e) {
                    Log.e("SmsProvider", "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }

    public boolean isSMSComposerAvailable() {
        // This only checks for telephony hardware. A missing SMS app is handled later as
        // ActivityNotFoundException.
        return getActivity().getPackageManager().hasSystemFeature (PackageManager.FEATURE_TELEPHONY);
    }

    public void showSMSComposer (final String recipientDataUri, final String text) {

        if (!isSMSComposerAvailable())
            Log.i ("SmsProvider", "SMS is not available on this device");
        else {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Intent sendIntent;
                        // From API 19 the intent targets the default SMS app with ACTION_SEND.
                        // Older versions use the legacy mms-sms view type with an "sms_body"
                        // extra.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            if (defaultSmsPackageName != null) // Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                                sendIntent.setPackage(defaultSmsPackageName);
                        }
                        else {
                            sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setType("vnd.android-dir/mms-sms");
                            sendIntent.putExtra("sms_body", text);
                        }

                        // A recipient URI of 10 characters or fewer is ignored, so a bare "smsto:"
                        // adds no recipient. setData drops the type set above, so a recipient sends
                        // the intent to the SMS app's sms/smsto filter and the text without one to
                        // its text/plain share.
                        if (recipientDataUri != null && recipientDataUri.length() > 10)
                            sendIntent.setData(Uri.parse(recipientDataUri));
                        getActivity().startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("SmsProvider", "no SMS actvity found: " + e.getMessage());
                    }
                }
            });
        }
    }
}
