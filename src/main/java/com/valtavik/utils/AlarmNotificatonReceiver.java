/*
 * Handles a broadcast whose extras hold a title, text, icon name and notificationId, and turns it
 * into a notification that opens MainActivity. The icon and the sound each fall back to defaults
 * when the preferred value is missing. The notification is posted only when no Unity activity
 * exists or the app is not in the foreground.
 */
package com.valtavik.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.valtavik.activities.MainActivity;
import com.unity3d.player.UnityPlayer;

public class AlarmNotificatonReceiver extends BroadcastReceiver {
    private static final String TAG = "Unity";

    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder;
        String localIcon = intent.getStringExtra("icon");

        // The app icon is the default. A named drawable replaces it; a name that matches no
        // drawable yields resource id 0 and keeps the app icon.
        int iconResId = context.getApplicationInfo().icon;
        if (localIcon != null)
            iconResId = context.getResources().getIdentifier(localIcon, "drawable", context.getPackageName());
        if (iconResId == 0)
            iconResId = context.getApplicationInfo().icon;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification from this receiver
        // shares one PendingIntent to MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(context).setSmallIcon(iconResId)
                .setContentTitle(intent.getStringExtra("title")).setTicker(intent.getStringExtra("text"))
                .setContentText(intent.getStringExtra("text")).setContentIntent(pIntent)
                .setWhen(System.currentTimeMillis());

        try {
            // Tries the default notification sound first, then the alarm sound, then the ringtone;
            // if all three are null the notification has no sound.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            if (soundUri != null)
            {
                builder.setSound(soundUri);
            }

        }
        catch(Exception ex)
        {
            android.util.Log.e(TAG, "Exception in sound manager: " + ex.toString());
        }

            // While the Unity activity exists and the app is in the foreground, nothing is posted
            // and the broadcast is dropped.
            if (UnityPlayer.currentActivity == null || !HWUtils.isAppInForeground(context)) {
                NotificationManager notifyMgr;
                notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing id defaults to 0, and a notification with the same id replaces the one
                // already shown.
                notifyMgr.notify(intent.getIntExtra("notificationId", 0), builder.build());
            }

        }
}
