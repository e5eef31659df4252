/*
 * Gathers device, app, screen, locale and network facts and adds them as query parameters to a
 * caller's Uri.Builder. appendTo adds the synchronous values at once and adds identifiers only
 * when they are non-empty. It then waits for the advertising ID lookup and hands the builder to
 * the listener through InstallReferrerBroadcastReceiver.withReferrer. getAdvId shares one
 * AsyncTask and a listener queue across calls, so later calls reuse a finished lookup or wait on a
 * running one. Static helpers read query parameter names, with a manual parser for platforms
 * before Honeycomb.
 */
package com.ixlalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixlalio.sdk.InstallReferrerBroadcastReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.OpenUDID.OpenUDID_manager;

@SuppressWarnings("WeakerAccess")
public class HWUtils {
    /**
     * Holds the application context, so this object does not keep a caller's Activity alive.
     */
    private final Context mContext;

    private final static String PARAM_SYSTEM_APP = "system_app";
    private final static String PARAM_DEVICE_TYPE = "device_type";
    private final static String PARAM_MAC_ADDR = "mac_addr";
    private final static String PARAM_ANDROID_ID = "android_id";
    private final static String PARAM_IMEI = "imei";
    private static final String PARAM_SDK_TYPE = "sdk_type";
    private static final String PARAM_APP_VERSION = "app_version";
    private static final String PARAM_INTERNET = "internet";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_OPEN_UDID = "open_udid";
    private static final String PARAM_GOOGLE_ADV_ID = "google_adv_id";
    private static final String PARAM_OS_VERSION = "os_version";
    private static final String PARAM_LOCALE = "locale";
    private static final String PARAM_DPI = "dpi";
    private static final String PARAM_RESOLUTION = "resolution";
    private static final String PARAM_CONNECTION_TYPE = "connection_type";
    private static final String PARAM_IXLALIO_VERSION = "ixlalio_sdk_version";
    private static final String PARAM_DEVICE_SERIAL = "device_serial";

    /**
     * Listeners waiting for the running advertising ID task. Access is guarded by synchronizing on
     * this queue, and onPostExecute drains it.
     */
    private final Queue<ResultListener<GoogleAID>> mGoogleAIDListeners = new ArrayDeque<>();

    /**
     * The most recent lookup task. Once it is FINISHED, its result serves later calls without
     * starting a new lookup.
     */
    private AsyncTask<Void, Void, GoogleAID> mGoogleAIDTask;

    public HWUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Changes the given builder in place. The advertising ID and the listener call may arrive
     * after this method returns, so the caller should read the builder only inside the listener.
     * With a null listener the parameters are still added, but nobody is told when the lookup
     * ends.
     */
    public void appendTo(final Uri.Builder builder, final ResultListener<Uri.Builder> listener) {
        // The timestamp is in seconds, because milliseconds are divided by 1000; for example,
        // 12345678 ms is sent as 12345.
        builder.appendQueryParameter(PARAM_SYSTEM_APP, Boolean.toString(isSystemApp()))
                .appendQueryParameter(PARAM_DEVICE_TYPE, "Android")
                .appendQueryParameter(PARAM_SDK_TYPE, getSdkType())
                .appendQueryParameter(PARAM_APP_VERSION, getAppVersion())
                .appendQueryParameter(PARAM_TIMESTAMP, Long.toString(System.currentTimeMillis() / 1000L))
                .appendQueryParameter(PARAM_INTERNET, getInternetValue())
                .appendQueryParameter(PARAM_OS_VERSION, Build.VERSION.RELEASE)
                .appendQueryParameter(PARAM_LOCALE, getLocale())
                .appendQueryParameter(PARAM_DPI, getDpi())
                .appendQueryParameter(PARAM_RESOLUTION, getScreenResolution())
                .appendQueryParameter(PARAM_CONNECTION_TYPE, getConnectionType())
                .appendQueryParameter(PARAM_IXLALIO_VERSION, "2.0.9");

                // Each optional identifier below is added only when non-empty, so a missing value
                // leaves its parameter out instead of sending an empty one.
                final String openUdid = OpenUDID_manager.getOpenUDID();
                if (!TextUtils.isEmpty(openUdid)) {
                    builder.appendQueryParameter(PARAM_OPEN_UDID, openUdid);
                }

                final String mac = getMac();
                if (!TextUtils.isEmpty(mac)) {
                    builder.appendQueryParameter(PARAM_MAC_ADDR, mac);
                }

                final String androidId =
                        Settings.Secure.getString(mContext.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                if (!TextUtils.isEmpty(androidId)) {
                    builder.appendQueryParameter(PARAM_ANDROID_ID, androidId);
                }

                final String imei = getImei();
                if (!TextUtils.isEmpty(imei)) {
                    builder.appendQueryParameter(PARAM_IMEI, imei);
                }

                final String serial = getSerial();
                if (!TextUtils.isEmpty(serial)) {
                    builder.appendQueryParameter(PARAM_DEVICE_SERIAL, serial);
                }

                // This step comes last because it may finish asynchronously, and the referrer step
                // and the listener need the builder with every other parameter already present.
                getAdvId(new ResultListener<GoogleAID>() {
                    @Override
                    public void onResult(GoogleAID googleAID) {
                        if (googleAID.getId() != null && !googleAID.getId().isEmpty()) {
                            builder.appendQueryParameter(PARAM_GOOGLE_ADV_ID, googleAID.getId());
                        }

                        if (listener != null) {
                            listener.onResult(InstallReferrerBroadcastReceiver.withReferrer(mContext, builder));
                        }
                    }
                });

    }


    // Reuses a finished lookup, queues behind a running one, otherwise starts a new lookup.
    private void getAdvId(final ResultListener<GoogleAID> listener) {
        // A null listener returns early, so no lookup is started.
        if (listener == null) {
            return;
        }
        synchronized (mGoogleAIDListeners) {
            if (mGoogleAIDTask != null) {
                // get() on a finished task returns without blocking. If it throws, control falls
                // through: the listener is queued and a new task is started.
                if (AsyncTask.Status.FINISHED.equals(mGoogleAIDTask.getStatus())) {
                    try {
                        listener.onResult(mGoogleAIDTask.get());
                        return;
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                } else if (!mGoogleAIDTask.isCancelled()) {
                    mGoogleAIDListeners.add(listener);
                    return;
                }
            }
            // Reached with no task, a cancelled task, or a finished task whose result could not be
            // read; the new task below answers this listener.
            mGoogleAIDListeners.add(listener);
        }
        // The task is assigned and started outside the lock. AsyncTask.execute must be called from
        // the main thread.
        mGoogleAIDTask = new AsyncTask<Void, Void, GoogleAID>() {
            @Override
            protected GoogleAID doInBackground(Void... params) {
                // A Play services failure is logged and leaves info null. The result then carries
                // a null ID and false for limited tracking, so the lookup does not fail.
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    Logger.e(e, new Object[0]);
                }
                String advertId = null;
                boolean isLimitedAdTracking = false;
                if (info != null) {
                    try {
                        advertId = info.getId();
                        isLimitedAdTracking = info.isLimitAdTrackingEnabled();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                return new GoogleAID(advertId, isLimitedAdTracking);
            }

            @Override
            protected void onPostExecute(GoogleAID googleAdID) {
                synchronized (mGoogleAIDListeners) {
                    while (!mGoogleAIDListeners.isEmpty()) {
                        mGoogleAIDListeners.poll().onResult(googleAdID);
                    }
                }
            }
        }.execute();
    }

    /**
     * Reports only a connected active network. A mobile network is named by its subtype; for
     * example, TYPE_MOBILE with subtype NETWORK_TYPE_LTE gives "lte". No active network, or one
     * that is not connected, gives "none".
     */
    private String getConnectionType() {

        ConnectivityManager connectivity = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

        return networkInfo == null || !networkInfo.isConnected() ? "none"
                :
                networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ? "ethernet" :
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" :
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE? getNetworkState(networkInfo.getSubtype()) :
                "unknown";
                
            
    }

    /**
     * Any other subtype gives "unknown".
     */
    private String getNetworkState(int networkType) {
        // Maps a TelephonyManager subtype to the string sent as connection_type. EDGE and GSM both
        // give "edge".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xrtt";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "edge";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "evdo_o";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "evdo_a";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "gprs";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "hsdpa";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "hspa";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "hsupa";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "umts";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "ehrpd";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "evdo_b";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "hspap";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "sdma";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "idem";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "iwlan";
            default:
                return "unknown";
        }
    }

    /**
     * Tests the FLAG_SYSTEM bit of this app's own ApplicationInfo. Because the app looks up its
     * own package, NameNotFoundException is rethrown unchecked instead of being given a default.
     */
    private boolean isSystemApp() {
        try {
            final ApplicationInfo applicationInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), 0);
            return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins language and country with a hyphen; for example, "en" and "US" give "en-US". With no
     * country, only "en" is returned.
     */
    private String getLocale() {
        final Configuration configuration = mContext.getResources().getConfiguration();
        final Locale locale = configuration.locale;
        final String countryCode = locale.getCountry();
        return locale.getLanguage() + (TextUtils.isEmpty(countryCode) ? "" : "-" + countryCode);
    }

    /**
     * Unlike getConnectionType, this does not check isConnected, and every non-Wi-Fi type,
     * ethernet included, reports "3G".
     */
    private String getInternetValue() {
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null)
            return "none";

        else if (activeNetwork.getTypeName().equalsIgnoreCase("wifi")) {
            return "wifi";
        }
        return "3G";
    }

    /**
     * Requires READ_PHONE_STATE. Without it, null is returned before TelephonyManager is touched.
     */
    private String getImei() {
        if (!PermissionManager.isPermissionGranted(mContext, android.Manifest.permission.READ_PHONE_STATE))
            return null;

        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String id = tm.getDeviceId();
        // A null ID, or one equal to the constant compared here, is treated as absent, so appendTo
        // omits imei.
        if (id == null || id.equals("000000000000000")) {
            return null;
        }
        return id;
    }

    /**
     * Checks ACCESS_WIFI_STATE first and still catches SecurityException, which is logged as a
     * warning and turned into null.
     */
    private String getMac() {
        if (!PermissionManager.isPermissionGranted(mContext, android.Manifest.permission.ACCESS_WIFI_STATE))
            return null;
        try {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            Logger.w(e.getMessage());
        }
        return null;
    }

    /**
     * Static because it reads only Build fields or system properties. From Gingerbread on it uses
     * Build.SERIAL. Before that it calls SystemProperties.get through reflection, and any failure
     * there leaves null.
     */
    private static String getSerial() {
        String serial = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            serial = android.os.Build.SERIAL;
        } else {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
            }

            catch (Exception ignored) {
            }
        }
        return serial;
    }

    private String getSdkType() {
        return "Android";
    }

    private String getAppVersion() {
        try {
            final PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports the default display as width x height in pixels, for example "1080x1920".
     */
    private String getScreenResolution() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        return width + "x" + height;
    }

    /**
     * Maps the exact density to a bucket name. Any density not listed, such as 420, falls into
     * "high".
     */
    private String getDpi() {
        String deviceDpi;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        switch (displaymetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                deviceDpi = "low";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                deviceDpi = "medium";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                deviceDpi = "high";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                deviceDpi = "xhigh";
                break;


            case DisplayMetrics.DENSITY_XXHIGH:
                deviceDpi = "xxhigh";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                deviceDpi = "xxxhigh";
                break;

            default:
                deviceDpi = "high";

        }
        return deviceDpi;
    }

    /**
     * Returns each installed package's name in the order PackageManager gives them; only
     * packageName is read from each entry.
     */
    public String[] getApplicationsList() {
        List<PackageInfo> lst = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        String[] ids = new String[lst.size()];
        for (int i=0; i<ids.length; i++) {
            ids[i] = lst.get(i).packageName;
        }
        return ids;
    }

    /**
     * Uses the platform Uri.getQueryParameterNames on Honeycomb and later, and the manual parser
     * below otherwise; both return decoded names.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getQueryParameterNames11(uri) : getQueryParameterNamesBackward(uri);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Set<String> getQueryParameterNames11(Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * Splits the encoded query on '&' and takes each name up to the first '=' inside that segment,
     * or the whole segment when it has none. For "a=1&b&c=3", the segment 0..3 gives "a". At start
     * 4 the next '=' lies past end 5, so the name is "b". Then "c" comes from 6..9. The
     * LinkedHashSet drops repeated names and keeps first-seen order.
     */
    private static Set<String> getQueryParameterNamesBackward(Uri uri) {
        // An opaque URI has no hierarchical query to parse, so it is rejected with
        // NOT_HIERARCHICAL.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException(NOT_HIERARCHICAL);
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return Collections.emptySet();
            } else {
                Set<String> names = new LinkedHashSet<>();
                int start = 0;

                do {
                    int next = query.indexOf('&', start);
                    int end = next == -1 ? query.length() : next;
                    int separator = query.indexOf('=', start);
                    if (separator > end || separator == -1) {
                        separator = end;
                    }

                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));
                    start = end + 1;
                } while (start < query.length());

                // Callers get a read-only view of the collected names.
                return Collections.unmodifiableSet(names);
            }
        }
    }

    /**
     * Message for the exception thrown on opaque URIs.
     */
    public static final String NOT_HIERARCHICAL = "This isn't a hierarchical URI.";
}
