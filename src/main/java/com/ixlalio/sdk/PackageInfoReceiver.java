/*
 * Reacts to package install or package added broadcasts by matching the package name against the
 * store ids of statuses kept in IxlalioStorage. After an update it saves the list and sends
 * ACTION_STATUS_UPDATED locally. Ixlalio's receiver, registered only during a session, then
 * reports the Completed status; with no session open, the status waits for the next session start.
 */
package com.ixlalio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlalio.sdk.offerwall.OfferWallItemStatus;
import com.ixlalio.sdk.offerwall.OfferWallItemStatusType;
import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.Logger;

import java.util.List;

/**
 * Marks the stored status whose store id matches a newly installed package as Completed. It then
 * tells Ixlalio through a local broadcast.
 */
public class PackageInfoReceiver extends BroadcastReceiver {
    /**
     * Must match the filter Ixlalio registers in startSession, or updates are reported only at the
     * next session start.
     */
    public static final String ACTION_STATUS_UPDATED = "com.ixlalio.action.STATUS_UPDATED";



    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_INSTALL.equals(action) || "android.intent.action.PACKAGE_ADDED".equals(action)) {
            // The data Uri has the form package:com.example.app, whose scheme-specific part is
            // com.example.app.
            String id = intent.getData().getEncodedSchemeSpecificPart();
            Logger.w("PackageInfoReceiver get action " + action + " with " + intent.getDataString() + " for " + id);
            if (id != null && !id.isEmpty()){
                List<OfferWallItemStatus> statuses = IxlalioStorage.getInstance(context).getStatuses();
                for (OfferWallItemStatus status : statuses){
                    if (id.equals(status.getStoreId())) {
                        status.setStatus(OfferWallItemStatusType.Completed);
                        IxlalioStorage.getInstance(context).saveStatuses(statuses);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_STATUS_UPDATED));
                        // Stops at the first match, so only one status is marked per install even
                        // if several share the store id.
                        return;
                    }
                }
            }
        }
    }
}
