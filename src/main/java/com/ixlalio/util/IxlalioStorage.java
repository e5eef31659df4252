/*
 * Keeps SDK state in one preferences file through a process-wide singleton. URLs are appended by
 * save, drained by take, or removed one at a time; statuses are read and rewritten as a whole JSON
 * array, with saveStatus keeping at most one entry per non-null store id. Every write uses
 * apply(), so it is queued rather than finished on return.
 */
package com.ixlalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlalio.sdk.offerwall.OfferWallItemStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store in the "com.ixlalio" private preferences file. It holds a comma-joined URL list, offer
 * statuses as a JSON array, and a timestamp.
 */
public class IxlalioStorage {
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static IxlalioStorage mInstance;
    private static final String PREFERENCES_NAME = "com.ixlalio";

    private static final String PREF_URLS = "urls";
    private static final String PREF_STATUSES = "statuses";
    private static final String PREF_LAST_PACKAGE_INFO_SEND = "last_package_info_send";

    private static final String DELIMITER = ",";
    private final Context mContext;

    public static IxlalioStorage getInstance(Context context) {
        if (mInstance == null) {
            // Uses the application context, so the static field does not keep the passed Activity.
            mInstance = new IxlalioStorage(context.getApplicationContext());
        }

        return mInstance;
    }

    public IxlalioStorage(Context context) {
       mContext = context;
    }

    private SharedPreferences getSharedPreferences() {
       return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(String url) {
        SharedPreferences sp = getSharedPreferences();

        String old = sp.getString(PREF_URLS, null);

        // Duplicates are kept; a stored "a" followed by save("b") gives "a,b".
        sp.edit().putString(PREF_URLS, old != null ? (old + DELIMITER + url) : url).apply();
    }

    public void remove(String url) {
        SharedPreferences sp = getSharedPreferences();

        String oldString = sp.getString(PREF_URLS, null);

        if (oldString != null) {
            String[] old = oldString.split(DELIMITER);

            List<String> oldList = new ArrayList<>(Arrays.asList(old));

            // Only the first equal entry goes, so "a,b,a" minus "a" is "b,a"; an emptied list
            // deletes the key, so take() then returns null instead of an empty array.
            if (oldList.remove(url)) {
                if (oldList.size() == 0) {
                    sp.edit().remove(PREF_URLS).apply();
                } else {
                    sp.edit().putString(PREF_URLS, TextUtils.join(DELIMITER, oldList)).apply();
                }
            }
        }
    }

    public String[] take() {
        SharedPreferences sp = getSharedPreferences();

        String oldString = sp.getString(PREF_URLS, null);

        if (oldString != null) {
            // remove setting
            sp.edit().remove(PREF_URLS).apply();

            return oldString.split(DELIMITER);
        }

        return null;
    }

    public void saveStatus(OfferWallItemStatus status) {
        List<OfferWallItemStatus> statuses = getStatuses();

        Set<OfferWallItemStatus> toRemove = new HashSet<>();

        // if the same offer exists we have to remove it and save the new one which we have
        for (OfferWallItemStatus oldStatus : statuses) {
            // A status with a null store id never replaces an existing one and is just appended.
            if (status.getStoreId() != null && status.getStoreId().equals(oldStatus.getStoreId())) {
                toRemove.add(oldStatus);
            }
        }

        // Removal happens after the scan because changing the list during the for-each would throw
        // ConcurrentModificationException.
        for (OfferWallItemStatus statusToRemove : toRemove) {
            statuses.remove(statusToRemove);
        }

        // The new status goes at the end of the list.
        statuses.add(status);

        saveStatuses(statuses);
    }

    public void saveStatuses(List<OfferWallItemStatus> statuses) {
        // lets save them to JSON
        JSONArray arr = new JSONArray();

        for (OfferWallItemStatus status : statuses) {
            try {
                // An element whose toJSON fails is logged and skipped, and the rest are still
                // written over the old array.
                arr.put(status.toJSON());
            } catch (JSONException e) {
                Logger.e("Problem with saving element "+ status.getStoreId());
            }
        }

        getSharedPreferences().edit().putString(PREF_STATUSES, arr.toString()).apply();
    }

    public List<OfferWallItemStatus> getStatuses() {
        SharedPreferences sp = getSharedPreferences();

        try {
            // The "[]" default gives an empty list when nothing has been saved.
            JSONArray arr = new JSONArray(sp.getString(PREF_STATUSES, "[]"));

            Logger.e("Arr: "+ arr.toString());

            List<OfferWallItemStatus> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++)
            {
                try {
                    // An element that fails to parse is logged and skipped.
                    list.add(new OfferWallItemStatus((JSONObject) arr.get(i)));
                } catch (JSONException e) {
                    Logger.e("Problem with parsing element "+ i);
                }
            }

            return list;
        } catch (JSONException e) {
            // Null is returned only when the stored string is not a JSON array.
            return null;
        }
    }

    public long getLastPackageInfoTime() {
        // Returns 0 when no time has been stored.
        return getSharedPreferences().getLong(PREF_LAST_PACKAGE_INFO_SEND, 0);
    }

    public void setLastPackageInfoTime(long packageInfoTime) {
        getSharedPreferences().edit().putLong(PREF_LAST_PACKAGE_INFO_SEND, packageInfoTime).apply();
    }
}
