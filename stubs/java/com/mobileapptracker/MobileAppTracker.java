// Stand-in for the MAT (MobileAppTracking) attribution SDK (com.mobileapptracker.MobileAppTracker):
// it keeps the ids it is given and logs each measurement it would send, with its values.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class MobileAppTracker {

    static final String TAG = "MobileAppTracker";

    private static MobileAppTracker sInstance;

    private final Context mContext;
    private final String mAdvertiserId;
    private String mGoogleAdvertisingId;
    private boolean mLimitAdTracking;
    private String mAndroidId;
    private String mDeviceId;
    private String mMacAddress;
    private String mUserId;
    private String mReferralSource;
    private String mReferralUrl;

    private MobileAppTracker(Context context, String advertiserId) {
        mContext = context.getApplicationContext();
        mAdvertiserId = advertiserId;
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker(context, advertiserId);
        return sInstance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        mGoogleAdvertisingId = adId;
        mLimitAdTracking = isLATEnabled;
    }

    public void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /** The app that opened the activity and the link it was opened with. */
    public void setReferralSources(Activity activity) {
        mReferralSource = activity.getCallingPackage();
        mReferralUrl = activity.getIntent() != null ? activity.getIntent().getDataString() : null;
    }

    public void measureSession() {
        measure("session", "");
    }

    public void measureAction(String eventName) {
        measure(eventName, "");
    }

    public void measureAction(String eventName, List<MATEventItem> eventItems, double revenue, String currency, String refId) {
        measure(eventName, " items=" + eventItems + " revenue=" + revenue + " currency=" + currency + " ref_id=" + refId);
    }

    private void measure(String action, String values) {
        String referrer = mContext.getSharedPreferences(Tracker.PREFS, Context.MODE_PRIVATE).getString(Tracker.KEY_REFERRER, null);
        Log.i(TAG, "measure " + action + ": advertiser_id=" + mAdvertiserId
                + " package_name=" + mContext.getPackageName()
                + " google_aid=" + mGoogleAdvertisingId + " google_ad_tracking_disabled=" + mLimitAdTracking
                + " android_id=" + mAndroidId + " device_id=" + mDeviceId + " mac_address=" + mMacAddress
                + " user_id=" + mUserId + " referral_source=" + mReferralSource + " referral_url=" + mReferralUrl
                + " install_referrer=" + referrer + values);
    }
}
