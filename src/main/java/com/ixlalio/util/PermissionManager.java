/*
 * Collects runtime permission requests and answers each PermissionRequestListener with the
 * permissions left ungranted. request answers at once when nothing is missing or the platform is
 * below Marshmallow. Otherwise it opens PermissionsActivity, whose result comes back as a local
 * broadcast to mMessageReceiver. While the activity runs, new requests only join mRequestsQueue.
 * onResult clears the started flag, unregisters the receiver and answers every queued listener
 * with the same result.
 */
package com.ixlalio.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PermissionManager {

    // Action shared with PermissionsActivity, which broadcasts its result under it.
    public final static String RECEIVE_PERMISSION_EVENT = "com.ixlalio.action.REQUEST_PERMISSIONS";
    public final static int MIN_PEERMISSION_VERSION = Build.VERSION_CODES.M;
    private final Context mContext;
    // Listeners waiting for an answer; onResult drains it completely.
    private Queue<PermissionRequestListener> mRequestsQueue = new LinkedList<>();
    // True from activity launch until onResult, so a second request does not open another
    // activity.
    private boolean mRequestPermissionsStarted = false;

    public PermissionManager(Context context) {
        mContext = context;
    }

    // The receiver is registered on every call and unregistered in onResult. A null permissions
    // array counts as empty and is answered as granted.
    public void request(String[] permissions, PermissionRequestListener request) {

        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mMessageReceiver, new IntentFilter(RECEIVE_PERMISSION_EVENT));

        if (permissions == null) {
            permissions = new String[]{};

        }
        Logger.d("request permissions = " + joinStrings(permissions));

        // Queued before any branch, so that onResult and onGranted can find it.
        mRequestsQueue.add(request);

        if (permissions.length < 1) {
            Logger.d("request permissions is empty");
            onGranted(request);
        } else {
            // Keeps only permissions that are not yet held. The set also drops duplicates, so
            // ["A", "A"] asks for A once.
            HashSet<String> toRequestPermissions = new HashSet<>();
            for (int i = 0; i < permissions.length; i++) {
                if (!isPermissionGranted(mContext, permissions[i])) {
                    toRequestPermissions.add(permissions[i]);
                }
            }
            if (toRequestPermissions.size() < 1) {
                Logger.d("all permissions is granted");
                onGranted(request);
            } else if (Build.VERSION.SDK_INT < MIN_PEERMISSION_VERSION) {
                Logger.d("version of sdk is < 23");
                onResult(null);
            } else {
                String[] permissionsToGet = new String[toRequestPermissions.size()];
                toRequestPermissions.toArray(permissionsToGet);
                // While an activity is running, these permissions are not added to it; this
                // request waits and receives that activity's result.
                if (!mRequestPermissionsStarted) {
                    startActivityForRequestPermissions(permissionsToGet);
                } else {
                    Logger.d("force start, permission acrivity already started");
                }
            }
        }
    }

    // Null counts as nothing ungranted. Every queued listener gets a RequestResult wrapping the
    // same array.
    public void onResult(String[] ungranted) {

        mRequestPermissionsStarted = false;

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);

        if (ungranted == null) ungranted = new String[]{};

        Logger.d("on result ungranted = " + joinStrings(ungranted));
        if (mRequestsQueue != null) {
            while (mRequestsQueue.size() > 0) {
                Logger.d("call request.onResult");
                final PermissionRequestListener request = mRequestsQueue.poll();
                if (request != null)
                    request.onResult(new RequestResult(ungranted));
            }
            mRequestsQueue.clear();
        }
    }

    // Answers a request that needs no dialog. While the activity runs only this request is
    // answered, so the others keep waiting for its result with the receiver registered.
    private void onGranted(PermissionRequestListener request) {
        if (mRequestPermissionsStarted && mRequestsQueue.remove(request)) {
            request.onResult(new RequestResult());
        } else {
            // With no activity running, this answers every queued listener, this one included, as
            // granted.
            onResult(null);
        }
    }

    // A missing extra or an empty list means everything was granted. Otherwise the list becomes
    // the ungranted array.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> ungranted = null;
            if (intent != null) {
                ungranted = intent.getStringArrayListExtra("permissions");
            }
            if (ungranted == null || ungranted.size() < 1) {
                Logger.d("all permissions granted");
                onResult(null);
            } else {
                String[] permissionsToGet = new String[ungranted.size()];
                ungranted.toArray(permissionsToGet);

                onResult(permissionsToGet);
            }
        }
    };

    // The flag is set before launch, so requests made while the activity opens are queued instead
    // of launching again. FLAG_ACTIVITY_NEW_TASK is added because starting an activity from a
    // non-Activity context requires it.
    void startActivityForRequestPermissions(String[] permissions) {
        mRequestPermissionsStarted = true;
        if (permissions == null) {
            Logger.d("start permissions activity with empty requested permissions list");
            onResult(null);
        } else {
            Logger.d("requested permissions = " + joinStrings(permissions));
            final Intent intent = new Intent(mContext.getApplicationContext(), PermissionsActivity.class);
            ArrayList<String> stringList = new ArrayList<>(Arrays.asList(permissions));
            intent.putStringArrayListExtra("permissions", stringList);
            if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Each entry is followed by a newline, the last one included. The result is used only in debug
    // logs.
    private static String joinStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            builder.append(s).append('\n');
        }
        return builder.toString();
    }
}
