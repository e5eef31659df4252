/*
 * Shows the system permission dialog for the names passed in the "permissions" extra, then
 * finishes. onCreate reads the extra, requestPermission asks only for what is missing, and
 * onRequestPermissionsResult collects the denials. onResult reports the ungranted ones to
 * PermissionManager through a local broadcast, sent at most once. If the activity is destroyed
 * first, onDestroy reports every requested permission as ungranted, so waiting listeners are still
 * answered.
 */
package com.ixlalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@SuppressWarnings("unused")
public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code checked in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private final int REQUEST = 1;
    /**
     * Guards onResult so the broadcast is sent at most once.
     */
    private boolean mResultInvoked = false;
    /**
     * Requested names, kept for onDestroy and for treating a cancelled dialog as a full denial.
     */
    private String[] mRequestPermissions = new String[]{};

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("PermissionActivity onCreate");
        final Bundle extras = getIntent().getExtras();
        ArrayList<String> requestPermissions;

        // A missing or empty bundle, or a missing list, becomes an empty list, which leads
        // straight to an empty result.
        if (extras != null && !extras.isEmpty()) {
            requestPermissions = extras.getStringArrayList("permissions");
        } else {
            requestPermissions = new ArrayList<>();
        }
        if (requestPermissions == null) requestPermissions = new ArrayList<>();
        String[] permissions = requestPermissions.toArray(new String[requestPermissions.size()]);
        mRequestPermissions = permissions;
        requestPermission(permissions);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(String[] permissions) {
        if (permissions == null) permissions = new String[] {};
        Logger.d("requestPermission");
        final HashSet<String> perm = new HashSet<>();
        for (String permission : permissions) {
            final int selfPermission = ActivityCompat.checkSelfPermission(this, permission);
            if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                perm.add(permission);
            }
        }

        // With nothing missing, no dialog appears: the empty result is broadcast and the activity
        // finishes.
        if (perm.isEmpty()) {
            Logger.e("all persmission granted (23)");
            onResult(null);
        } else {
            final String[] permissionsToGet = new String[perm.size()];
            perm.toArray(permissionsToGet);
            ActivityCompat.requestPermissions(this, permissionsToGet, REQUEST);
        }
    }

   void onResult(String[] ungranted) {

       if (mResultInvoked) {
           Logger.e("onResult already invoked");
       } else {

           mResultInvoked = true;
           Logger.d("onResult");

           if (ungranted == null) ungranted = new String[]{};
           final Intent resultIntent = new Intent(PermissionManager.RECEIVE_PERMISSION_EVENT);
           final ArrayList<String> stringList = new ArrayList<>(Arrays.asList(ungranted));
           resultIntent.putStringArrayListExtra("permissions", stringList);
           // Sent through LocalBroadcastManager, so only receivers registered with it in this
           // process, such as PermissionManager's, get the result.
           LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(resultIntent);

           finish();
       }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("onStart");
    }

    @Override
    public void onResume() {
        Logger.d("onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.d("PermissionActivity onDestroy");
        super.onDestroy();
       // Reached when the activity closes before a result. All requested permissions, granted or
       // not, are then reported as ungranted.
       if (!mResultInvoked) {
           Logger.e("PermissionActivity onDestory called but onResult does not invoked");
           onResult(mRequestPermissions);
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        Logger.d("PermissionActivity onRequestPermissionsResult");
        if (permissions == null) permissions = new String[]{};
        if (result == null) result = new int[]{};
        if (requestCode == REQUEST) {
            final HashSet<String> ungranted = new HashSet<>();
            // An interrupted request delivers empty arrays: a cancellation, so nothing was granted.
            if (permissions.length == 0) ungranted.addAll(Arrays.asList(mRequestPermissions));
            for (int i = 0; i < permissions.length; i++) {
                // result is indexed by the same positions as permissions, so each entry matches
                // the name at that index.
                if (result[i] != PackageManager.PERMISSION_GRANTED) {
                    ungranted.add(permissions[i]);
                }
            }
            final String[] ungrantedPermissions = new String[ungranted.size()];
            ungranted.toArray(ungrantedPermissions);
            Logger.d("onRequestPermissionsResult call onResult");
            onResult(ungrantedPermissions);
        }
    }
}
