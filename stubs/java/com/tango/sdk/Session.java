// Stand-in for the Tango SDK's session (com.tango.sdk.Session): sign-in through the Tango app
// (package com.sgiggle.production). Without the app every call answers with an error; with it,
// authenticate makes a random access token and account id kept until uninit. Callbacks run in the
// calling thread before the call returns.
package com.tango.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public static final String TANGO_PACKAGE = "com.sgiggle.production";

    public static final int ERROR_NOT_INSTALLED = 1;
    public static final int ERROR_NOT_AUTHENTICATED = 2;
    public static final int ERROR_NO_RECIPIENTS = 3;

    private static final String TAG = "TangoSDK";

    private Context mContext;
    private boolean mStarted;
    private String mToken;
    private String mAccountId;

    Session() {
    }

    public boolean init(Application application) {
        mContext = application;
        return mContext != null;
    }

    public boolean start(Context context) {
        mStarted = mContext != null;
        return mStarted;
    }

    public void stop() {
        mStarted = false;
    }

    public void uninit() {
        mContext = null;
        mToken = null;
        mAccountId = null;
    }

    public boolean tangoIsInstalled() {
        return mContext != null && isInstalled(mContext);
    }

    public boolean tangoHasSdkSupport() {
        return tangoIsInstalled();
    }

    public void installTango() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TANGO_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void authenticate(Activity activity, Callback callback) {
        if (!isInstalled(activity)) {
            notInstalled(callback);
            return;
        }
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
            mAccountId = UUID.randomUUID().toString();
        }
        callback.process(new Response(0, null, json("AccountId", mAccountId)));
    }

    public void getAccessToken(Activity activity, Callback callback) {
        if (signedIn(activity, callback)) {
            callback.process(new Response(0, null, json("Token", mToken)));
        }
    }

    public void getMyProfile(Activity activity, Callback callback) {
        if (signedIn(activity, callback)) {
            callback.process(new Response(0, null, json("AccountId", mAccountId)));
        }
    }

    public void getFriendsProfiles(Activity activity, Callback callback) {
        if (signedIn(activity, callback)) {
            // The stand-in knows of nobody.
            callback.process(new Response(0, null, json("Friends", new JSONArray())));
        }
    }

    public void sendMessageToRecipients(Activity activity, List<String> recipients, String title, String thumbnailUrl,
                                        String text, Map<Platform, MessagingAction> actions, Callback callback) {
        if (!signedIn(activity, callback)) {
            return;
        }
        if (recipients.isEmpty()) {
            callback.process(new Response(ERROR_NO_RECIPIENTS, "No recipients", null));
            return;
        }
        Log.i(TAG, "message from " + mAccountId + " to " + recipients + ": " + title + " / " + text + " " + actions);
        callback.process(new Response(0, null, json("Recipients", new JSONArray(recipients))));
    }

    private boolean signedIn(Activity activity, Callback callback) {
        if (!isInstalled(activity)) {
            notInstalled(callback);
            return false;
        }
        if (mToken == null) {
            callback.process(new Response(ERROR_NOT_AUTHENTICATED, "Not signed in to Tango", null));
            return false;
        }
        return true;
    }

    private static void notInstalled(Callback callback) {
        callback.process(new Response(ERROR_NOT_INSTALLED, "Tango is not installed", null));
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TANGO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject json(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
