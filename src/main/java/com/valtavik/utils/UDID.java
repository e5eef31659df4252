/*
 * Gathers device identifiers once and serves them from static fields through getters. initialize
 * must run before any getter, and UnityPlayer's current activity must be a MainActivity at that
 * time; until then the getters return null or false. It reads the advertising id, Android id,
 * system serial, a persisted random UUID and the Wi-Fi MAC. Only when phone-state permission is
 * granted does it also read the telephony id, its MD5 hash and a derived device id. Finally it
 * logs a digest of each signing certificate.
 */
package com.valtavik.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valtavik.activities.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class UDID {
    /**
     * Pairs the advertising id with the limit-ad-tracking flag read in the same call; the fields
     * are private with no setters, so it does not change once built.
     */
    public static class GoogleAID
    {
        private String mId;
        private boolean mIsLatEnabled;

        public GoogleAID(String id, boolean ilate)
        {
            this.mId = id;
            this.mIsLatEnabled = ilate;
        }

        public String getId()
        {
            return this.mId;
        }

        public boolean isLatEnabled()
        {
            return this.mIsLatEnabled;
        }
    }

    private static final String TAG = "Unity";

    /**
     * Written only by initialize in the shown code and read by the public getters below.
     */
    private static String      mAndroidId;
    private static String      mSerial;
    private static String      mUUID;
    private static String      mDeviceId;
    private static String      mTelephonyId;
    private static String      mTelephonyHash;
    private static String      mMacAddr;
    private static GoogleAID   mGoogleAID;

    public static void initialize (Context context)
    {
        mGoogleAID = readGoogleAID(context);
        Log.d(TAG, "GoogleAId:" + mGoogleAID);

        mAndroidId = readAndroidId(context);
        Log.d(TAG, "AndroidId:" + mAndroidId);

        mSerial = readSerial();
        Log.d(TAG, "SerialId:" + mSerial);

        mUUID   = readUUID(context);
        Log.d(TAG, "UUID:" + mUUID);

        mMacAddr   = readMacAddr(context);
        Log.d(TAG, "MacAddr:" + mMacAddr);


        MainActivity mainActivity = (MainActivity) UnityPlayer.currentActivity;

        // The telephony values need the phone-state permission; without it they are set so the
        // getters return null and an empty hash.
        if (mainActivity.getPermissionManager().checkPermissionGranted(Manifest.permission.READ_PHONE_STATE))
        {
            mTelephonyId = readTelephonyId(context);
            mTelephonyHash = (mTelephonyId == null) ? "" : HashGenerator.makeMD5Hash(mTelephonyId);
            // readDeviceId reads the serial, Android id, telephony id and UUID through their
            // getters, so it must run after all of them are stored above.
            mDeviceId = readDeviceId();
            Log.d(TAG, "DeviceId:" + mDeviceId);
            Log.d(TAG, "TelephonyId:" + mTelephonyId);
        }
        else
        {
            mTelephonyId = null;
            mTelephonyHash = "";
            mDeviceId = null;
        }

        Log.d(TAG, "Begin");
        try
        {
            // Logs a Base64 SHA-1 digest of each signing certificate between the Begin and End
            // markers; a missing package or digest algorithm is ignored and ends the logging
            // early.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException e) { }
        catch (NoSuchAlgorithmException e) {}

        Log.d(TAG, "End");
    }

    private static String readMacAddr(Context context) {
        String  macAddr = "";
        try {
            WifiManager mng = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(mng != null)
            {
               WifiInfo inf = mng.getConnectionInfo();
               // A null WifiInfo or MAC string throws here and lands in the catch, so the method
               // returns an empty string; colons are stripped, so aa:bb:cc:dd:ee:ff becomes
               // aabbccddeeff.
               macAddr = inf.getMacAddress().replace(":","");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return macAddr;
    }
    private static String readAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String readDeviceId()
    {
        String deviceid = getSerial();
        // Falls back when the serial is empty, equals "unknown", or upper-cased is a prefix of the
        // literal. For example, "0123456789abcdef" is rejected, while "R58M" is kept. The empty
        // check runs first, so a null serial never reaches toUpperCase.
        if(TextUtils.isEmpty(deviceid) || "0123456789ABCDEFG".startsWith(deviceid.toUpperCase()) || "unknown".equals(deviceid))
        {
            deviceid = getAndroidId();
        }

        // The ANDROID_ID is also null in some devices
        if(TextUtils.isEmpty(deviceid) || deviceid.equals("9774d56d682e549c"))
        {
            deviceid = getTelephonyId();
        }

        // Only the random UUID is returned as is; a serial, Android id or telephony id that
        // survives the checks is MD5-hashed before being returned.
        if(TextUtils.isEmpty(deviceid))
        {
            deviceid = getUUID();
        }
        else
        {
            deviceid = HashGenerator.makeMD5Hash(deviceid);
        }

        return deviceid;
    }

    private static GoogleAID readGoogleAID(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Any of the four caught failures is logged and yields null, which the getters report
            // as no advertising id with tracking not limited.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new GoogleAID(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "GooglePlayServicesRepairableException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "GooglePlayServicesNotAvailableException");
            e.printStackTrace();
        }
        return null;
    }

    private static String readUUID(Context context)
    {
        // The id lives in preferences named after the package under key UUID, so it is created
        // once and returned unchanged on later launches until app data is cleared; commit writes
        // synchronously before returning.
        SharedPreferences prefs = context.getSharedPreferences (context.getPackageName(), Context.MODE_PRIVATE);
        String id = prefs.getString("UUID", null);
        if (id == null) {

            // Generate a new uuid
            id = UUID.randomUUID().toString();

            // Store in global preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UUID", id);
            editor.commit();
        }

        return id;
    }

    private static String readTelephonyId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm ==null)
        {
            return null;
        }
        // Returns null when the telephony service is missing; initialize then stores an empty
        // hash.
        return tm.getDeviceId();
    }

    private static String readSerial()
    {
        String strSerial = null;
        try {
            // Reads the ro.serialno system property through reflection on the SystemProperties
            // class; any lookup or invoke failure leaves the result null.
            Class<?> classPropSystem = Class.forName("android.os.SystemProperties");
            Method methodGet = classPropSystem.getMethod("get", String.class);
            strSerial = (String)methodGet.invoke(classPropSystem, "ro.serialno");

        } catch (Exception e) {
        }

        return strSerial;
    }

    public static String getDeviceId()
    {
        return mDeviceId;
    }

    public static String getAndroidId()
    {
        return mAndroidId;
    }

    public static String getTelephonyId()
    {
        return mTelephonyId;
    }

    public static String getTelephonyIdHash() { return mTelephonyHash; }

    public static String getSerial()
    {
        return mSerial;
    }

    public static String getUUID()
    {
        return mUUID;
    }

    public static String getMacAddr()
    {
        return mMacAddr;
    }

    /**
     * Null both before initialize and when the advertising id could not be read.
     */
    public static String getGoogleAID() {
        if (mGoogleAID == null) {
            return null;
        }
        return mGoogleAID.getId();
    }

    public static boolean isLATEnabled() {
        return mGoogleAID == null ? false : mGoogleAID.isLatEnabled();
    }

    public static boolean isGoogleAIDAvailable() {
        return mGoogleAID != null;
    }

}
