/*
 * Turns each incoming push message bundle into either an in-app callback or a system notification.
 * onMessageReceived passes any non-empty bundle to createNotification. When the Unity activity
 * exists and the app is in the foreground, the bundle goes to Unity as JSON through
 * GCMManager.invokeNotification; otherwise a custom-layout notification is built. That path reads
 * text, colours, icon and background URLs and flags from bundle keys, downloads images, builds
 * normal and optional expanded RemoteViews with createView, and posts the result under the shared
 * static notificationId counter. The tap intent carries the same JSON that
 * GCMManager.checkForNotification later reads back.
 */
package com.valtavik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.Log;
import com.google.android.gms.gcm.GcmListenerService;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CasionGcmListenerService extends GcmListenerService {

    //Notification preference constants
    private static final String DEFAULT_ICON = "notification_icon";
    private static final String APP_ICON = "app_icon";
    /**
     * Shared by every instance for the life of the process and used both as the notification id
     * and as the PendingIntent request code; it is raised by one after each posted notification,
     * so successive messages get 101, then 102, and so on.
     */
    private static int notificationId = 101;

    @Override
    public void onMessageReceived (String _From, Bundle _Data) {

        Context context = getBaseContext ();

        // A null or empty bundle has nothing to show, so it is only logged.
        if (_Data != null && !_Data.isEmpty ())
            createNotification (_From, _Data, context);
        else
            Log.d ("_Data is empty or null");
    }

    @Override
    public void onDeletedMessages () {
        //TODO: process delete messages case
        Log.d ("xxx Deleted messages on server");
    }

    @Override
    public void onMessageSent (String _MessageId) {
        //TODO: process message sent message
        Log.d ("xxx Upstream message sent. Id = " + _MessageId);
    }

    @Override
    public void onSendError (String _MessageId, String _Error) {
        //TODO: proccess upstream message errors
        Log.d ("xxx Upstream message send error. Id = " + _MessageId + ";error" + _Error);
    }

    /**
     * The visible title comes from the bundle's "title" key; the sender _From is not used.
     */
    void createNotification (String _From, Bundle _Body, Context _Context) {

        // In the foreground no system notification is posted; Unity receives the bundle as a JSON
        // string right away.
        if (UnityPlayer.currentActivity != null
                && HWUtils.isAppInForeground(_Context))
            GCMManager.invokeNotification (jsonize (_Body));
        else {
            Intent notificationIntent = new Intent (_Context.getApplicationContext(), MainActivity.class);
            // The tap opens MainActivity carrying the bundle as JSON under NOTIFICATION_EXTRA, the
            // extra that GCMManager.checkForNotification reads and then removes.
            notificationIntent.putExtra (GCMManager.NOTIFICATION_EXTRA, jsonize (_Body));
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code,
            // so the new extra is the one delivered.
            PendingIntent contentIntent = PendingIntent.getActivity (_Context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Without a "title" key the app's own app_name string resource is shown.
            String affName = _Body.getString("title",
                    _Context.getString (_Context.getResources().getIdentifier("app_name", "string", _Context.getPackageName())));
            String caption = _Body.getString ("subtitle", "");

            // smallIcon names a drawable in this package, not a URL. An unknown name gives
            // resource id 0, and the default icon is used instead.
            int drawableId = _Context.getResources().getIdentifier(_Body.getString("smallIcon", DEFAULT_ICON), "drawable", _Context.getPackageName());
            if (drawableId == 0) drawableId = _Context.getResources().getIdentifier(DEFAULT_ICON, "drawable", _Context.getPackageName());

            // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1"
            // turns the expanded view off; vibrate and sound below follow the same rule.
            boolean bigViewEnabled = Boolean.parseBoolean (_Body.getString ("bigview_enabled", "true"));
            // largeIcon is a URL; getIcon falls back to the app_icon drawable when it is absent or
            // fails.
            Bitmap largeIcon = getIcon(_Context, _Body.getString("largeIcon", ""), APP_ICON);

            // Three background URLs for low, medium and high screen density; getBackground picks
            // one for this device and may return null.
            Bitmap background = getBackground(
                    _Context,
                    _Body.getString ("l_bg", ""),
                    _Body.getString ("m_bg", ""),
                    _Body.getString ("h_bg", ""));

            // The expanded view shows bigText, or the subtitle when that key is absent.
            String bigText = _Body.getString ("bigText", caption);
            Boolean notificationVibrate = Boolean.parseBoolean (_Body.getString ("vibrate", "true"));
            Boolean notificationSound = Boolean.parseBoolean (_Body.getString ("sound", "true"));

            // Colours use Color.parseColor syntax such as "#FF0000"; an absent or unparseable
            // value gives the default passed here.
            int titleColor = getColor (_Body.getString ("titleColor", ""), Color.BLACK);
            int subtitleColor = getColor (_Body.getString ("subtitleColor", ""), Color.BLACK);
            int bgColor = getColor (_Body.getString ("bgColor", ""), Color.WHITE);

            Uri soundUri = getSoundUri ();

            int defaults = 16;
            if (notificationVibrate) defaults |= Notification.DEFAULT_VIBRATE;
            // Sound is requested only when some default tone exists on the device; the URI from
            // getSoundUri is not given to the builder, only its presence matters.
            if (notificationSound && soundUri != null) defaults |= Notification.DEFAULT_SOUND;

            // The collapsed view always shows the subtitle; the expanded one, built only when
            // enabled, shows bigText in the big_ layout.
            RemoteViews customNotyView = createView(_Context, affName, caption, subtitleColor, titleColor,
                    largeIcon, bgColor, background, false);
            RemoteViews bigContentView = null;
            if (bigViewEnabled) {
               bigContentView = createView(_Context, affName, bigText,
                        subtitleColor, titleColor, largeIcon, bgColor, background, true);
            }
            Notification notification = new NotificationCompat.Builder (_Context)
                    .setContentIntent (contentIntent)
                    .setContent(customNotyView)
                    .setContentTitle (affName)
                    .setContentText (caption)
                    .setSmallIcon (drawableId)
                    .setDefaults (defaults)
                    .setAutoCancel (true)
                    .build();
            // The bigContentView field exists from Jelly Bean on; there the expanded view is the
            // big layout if one was built, else the collapsed layout reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                if (bigContentView != null) notification.bigContentView = bigContentView;
                else notification.bigContentView = customNotyView;

            NotificationManager notificationManager = (NotificationManager) _Context.getSystemService (NOTIFICATION_SERVICE);
            notificationManager.notify (notificationId, notification);
            // Raising the id after posting keeps each message as its own notification rather than
            // replacing the previous one.
            notificationId += 1;
        }
    }

    /**
     * Inflates a layout looked up by name in the app package, custom_notification_view or
     * big_custom_notification_view, and fills views found by the ids notification_title,
     * notification_text, notification_icon, notification_background and notification_layout; the
     * host app must ship these resources, since getIdentifier gives 0 for a missing name.
     */
    RemoteViews createView (Context _Context, String _Title, String _SubTitle,
                            int _SubTitleColor, int _TitleColor, Bitmap _LargeIcon,
                            int _BackgroundColor, Bitmap _Background, boolean _BigView) {

        String id = "custom_notification_view";
        if (_BigView) id = "big_" + id;
        Log.d ("xxx notification identifier " + id);
        //TODO: check app integration without this layout added
        int customNotificationViewIdentifier = _Context.getResources().getIdentifier(id, "layout",
                _Context.getPackageName());

        RemoteViews remoteView = new RemoteViews(_Context.getPackageName(), customNotificationViewIdentifier);

        int notificationTitle = _Context.getResources().getIdentifier("notification_title", "id", _Context.getPackageName());
        int notificationSubTitle = _Context.getResources().getIdentifier("notification_text", "id", _Context.getPackageName());
        int notificationIcon = _Context.getResources().getIdentifier("notification_icon", "id", _Context.getPackageName());
        int notificationBackground = _Context.getResources().getIdentifier("notification_background", "id", _Context.getPackageName());
        int notificationLayout = _Context.getResources().getIdentifier("notification_layout", "id", _Context.getPackageName());

        remoteView.setTextViewText(notificationTitle, _Title);
        remoteView.setTextViewText(notificationSubTitle, _SubTitle);
        remoteView.setTextColor(notificationTitle, _TitleColor);
        remoteView.setTextColor(notificationSubTitle, _SubTitleColor);
        remoteView.setImageViewBitmap(notificationIcon, _LargeIcon);
        remoteView.setInt (notificationLayout, "setBackgroundColor", _BackgroundColor);

        // With no downloaded background the notification_background view keeps whatever the layout
        // defines.
        if (_Background != null) remoteView.setImageViewBitmap (notificationBackground, _Background);

        return remoteView;
    }

    /**
     * Any exception from parsing, including for the empty string passed when a key is absent,
     * leaves _Default; "blue" gives blue, "bleu" gives the default.
     */
    int getColor(String _Color, int _Default) {
        try { _Default = Color.parseColor(_Color); }
        catch ( Exception e ) {}
        return _Default;
    }

    /**
     * Scans from index _Start down to 0 and returns the first entry that is neither null nor
     * empty, or null when none qualifies or _Start is past the end; for {"a", "", null} from 2 it
     * skips null and "" and returns "a".
     */
    String getFirstNotNull (String[] values, int _Start) {

        String result = null;
        if (_Start < values.length)
            for (int i = _Start; i >= 0; i--) {
                if (values[i] != null && !values[i].isEmpty()) {
                    result = values[i];
                    break;
                }
            }
        return result;
    }

    Bitmap getBackground (Context _Context, String _lbg, String _mbg, String _hbg) {

        float density = _Context.getResources().getDisplayMetrics().density;

        String[] values = {_lbg, _mbg, _hbg};
        String background = null;
        // Densities of 1.5 or more prefer h_bg, then m_bg, then l_bg; from 1.0 up to 1.5 the scan
        // starts at m_bg, and below 1.0 only l_bg is tried.
        if (density >= 4.0) background = getFirstNotNull (values, 2); //xxxhdpi
        else if (density >= 3.0) background = getFirstNotNull (values, 2); //xxhdpi
        else if (density >= 2.0) background = getFirstNotNull (values, 2); //xhdpi
        else if (density >= 1.5) background = getFirstNotNull (values, 2); //hdpi
        else if (density >= 1.0) background = getFirstNotNull (values, 1); //mdpi
        else background = getFirstNotNull (values, 0); //ldpi

        // If the density-based choice found nothing, the scan from h_bg down is retried, so at
        // density 0.75 with only h_bg given that URL is still used; null here means no URL was
        // given at all.
        if (background == null || background.isEmpty()) {
            background = getFirstNotNull (values, 2);
            if (background == null || background.isEmpty()) return null;
        }

        // load background bitmap
        Bitmap notificationBitmap = null;
        // The download is synchronous, so createNotification waits for it; an IOException yields
        // null, leaving the layout's own background.
        try {
            // load image stream
            URL url = new URL(background);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(true);
            InputStream is = conn.getInputStream();
            //read bitmap
            BitmapFactory.Options smallSize = new BitmapFactory.Options();
            smallSize.inDither = true;
            smallSize.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeStream returns null for data that is not an image, which the caller treats
            // like no background.
            notificationBitmap = BitmapFactory.decodeStream(is, null, smallSize);
            is.close();
        }
        catch (IOException ex) {
            Log.d("xxx exception occured while loading image by url =" + background + "; message=" + ex.getMessage());
            notificationBitmap = null;
        }
        return notificationBitmap;
    }

    /**
     * Loads _Icon as a URL, or else the drawable named _Default in this package.
     */
    Bitmap getIcon (Context _Context, String _Icon, String _Default) {

        Bitmap result = null;
        if (_Icon != null && !_Icon.isEmpty()) {
            try {
                URL url = new URL(_Icon);
                URLConnection conn = url.openConnection();
                conn.setUseCaches(true);
                InputStream is = conn.getInputStream();
                BitmapFactory.Options smallSize = new BitmapFactory.Options();
                smallSize.inDither = true;
                smallSize.inPreferredConfig = Bitmap.Config.ARGB_8888;
                result = BitmapFactory.decodeStream (is, null, smallSize);
                is.close();
            }
            catch (IOException ex) {
                Log.d("xxx exception occured while loading icon " + ex.getMessage());
            }
        }
        // No icon, a failed download and data that is not an image (decoded to null) all give
        // _Default.
        if (result == null) {
            result = BitmapFactory.decodeResource(_Context.getResources(), _Context.getResources().getIdentifier(_Default,
                    "drawable", _Context.getPackageName()));
        }
        return result;
    }

    /**
     * Tries the default notification tone, then alarm, then ringtone, and returns null only when
     * none of them is set.
     */
    Uri getSoundUri (){

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        return soundUri;
    }

    /**
     * Copies every bundle entry into a map and serialises it with JSONObject; if that throws, "{}"
     * is returned so callers still get valid JSON.
     */
    String jsonize (Bundle bundle){

        try {
            Map<String, Object> map = new HashMap<>();

            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                map.put(key, bundle.get(key));
            }

            JSONObject json = new JSONObject(map);

            return json.toString();
        }
        catch (Exception e) {
            Log.e ("Error creating JSON" + e.getMessage());
            try {
                return "{}";
            } catch (Exception e1) { return ""; }
        }
    }

    /**
     * True when Color.parseColor accepts the string, for example "#00FF00"; a
     * NumberFormatException gives false.
     */
    boolean canParseColor (String _Color) {

        boolean result = false;
        try { Color.parseColor (_Color); result = true; }
        catch (NumberFormatException e) { result = false;}
        return result;
    }

    /**
     * "42" gives true, while "4.2" or "" gives false.
     */
    boolean canParseInt (String _Value) {

        boolean result = false;
        try { Integer.parseInt (_Value); result = true; }
        catch (NumberFormatException e) { result = false;}
        return result;
    }
}
