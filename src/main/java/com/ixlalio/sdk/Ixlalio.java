/*
 * Ties together the SDK's public calls: session counting, showing and fetching the offer wall, and
 * sending status reports to the server. Every server URL starts in genericUri, which first asks
 * for the listed permissions and then builds an https builder with the app id, currencies,
 * payments amount and sandbox test values. That builder reaches the caller's listener through
 * mHWUtils. Fetches are signed with mSecret and queued on the Volley queue owned by
 * IxlalioRequestManager. Status reports go through its savable requests, which are stored on
 * failure and resent at the next session start. A local broadcast from PackageInfoReceiver
 * triggers status reporting while a session is open.
 */
package com.ixlalio.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixlalio.sdk.offerwall.OfferWallActivity;
import com.ixlalio.sdk.offerwall.OfferWallItemStatus;
import com.ixlalio.sdk.offerwall.OfferWallItemStatusListener;
import com.ixlalio.sdk.offerwall.OfferWallItemStatusType;
import com.ixlalio.sdk.offerwall.OfferWallJsonRequestListener;
import com.ixlalio.sdk.offerwall.OfferWallRequestListener;
import com.ixlalio.sdk.offerwall.OfferWallStatusReporter;
import com.ixlalio.sdk.offerwall.OnOfferWallClosedListener;
import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.HWUtils;
import com.ixlalio.util.Logger;
import com.ixlalio.util.PermissionManager;
import com.ixlalio.util.PermissionRequestListener;
import com.ixlalio.util.RequestResult;
import com.ixlalio.util.ResultListener;
import com.ixlalio.util.Secret;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ixlalio implements IxlalioAdvertizer, IxlalioPublisher, OfferWallStatusReporter {

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is
     * widened to long. Package info is sent at most once in this span, counted from the last
     * successful send.
     */
    private static final long PACKAGE_UPDATE_TIME_SPAN = 1000 * 60 * 60 * 24;

    private static final String PARAM_APP_ID = "app_id";
    private static final String PARAM_CURRENCY = "currency";

    private static final String PARAM_PAYMENTS_AMOUNT = "payments_amount";

    /**
     * Appended as an encoded path right after the authority, so every request path starts with
     * server/sdk/1.0/ before segments such as offer/fetch or status.
     */
    private static final String URL_PATH = "server/sdk/1.0/";
    private static final String PARAM_USER_ID = "uid";
    private static final String PARAM_IP = "ip";
    private static final String PARAM_TEST_COUNTRY = "country";

    private static final String BASE_URL_MAIN = "web-facade.sdk-host.example";
    private static final String BASE_URL_SANDBOX = "web-facade-smoke.sdk-host.example";

    /**
     * Requested by genericUri before each URI is built; the builder is then made in the permission
     * callback whatever the RequestResult says.
     */
    private final static String[] PERMISSIONS = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_WIFI_STATE"
    };

    private final String mAppId;
    /**
     * Null until setUserId is called; while it is null, fetch and package-info requests leave uid
     * out.
     */
    private String mUserId = null;
    private final Secret mSecret;
    private final boolean mSandbox;
    private Context mContext;
    /**
     * Maps currency name to value, and all entries are sent together as one currency parameter;
     * setCurrency with an existing name replaces its value.
     */
    private Map<String, Double> mCurrency = new HashMap<>();
    /**
     * Null until setPaymentsAmount is called; while it is null, the payments_amount parameter is
     * left out.
     */
    private Double mPaymentsAmount = null;
    private String mTestIp;
    private String mTestCountry;
    private OfferWallItemStatusListener mTestStatusListener;

    /**
     * Last fetch queued by the JSON requestOfferWall; the offer wall's onClose cancels it and
     * clears it.
     */
    private Request mFetchRequest = null;
    /**
     * Static, so it is shared by all Ixlalio instances: while it is true, further showOfferWall
     * calls return at once. It is cleared when the HTML fetch succeeds, fails or comes back empty,
     * when opening the activity throws, or on close while a fetch is held.
     */
    private static boolean mIsOfferWallRequestForShowing = false;


    private final HWUtils mHWUtils;
    private final PermissionManager mPermissionManager;
    private final IxlalioRequestManager mNetwork;
    private final GoogleAnalyticsClient mAnalytics;

    /**
     * Nesting count of startSession calls; only the 0 to 1 and 1 to 0 transitions do work.
     */
    private int mActiveSessions;

    /**
     * Registered only between the first startSession and the matching last stopSession. Status
     * updates from PackageInfoReceiver are therefore reported at once only while a session is
     * open; otherwise they wait for the reportCompletedStatuses call at the next session start.
     */
    private final BroadcastReceiver mStatusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PackageInfoReceiver.ACTION_STATUS_UPDATED.equals(action)) {
                reportCompletedStatuses();
            }
        }
    };

    public Ixlalio(Context context, final String appId, final String secret, boolean sandbox) {
        this.mAppId = appId;
        // The secret is wrapped once in Secret, which signs every request URI this instance
        // builds.
        this.mSecret = new Secret(secret);
        this.mSandbox = sandbox;
        // Kept as the application context, which the broadcast, storage, analytics and network
        // helpers all use.
        this.mContext = context.getApplicationContext();
        mHWUtils = new HWUtils(context);
        mPermissionManager = new PermissionManager(context);
        mAnalytics = new GoogleAnalyticsClientImpl(mContext, mSandbox);

        OpenUDID_manager.sync(mContext, null);

        mNetwork = new IxlalioRequestManager(mContext);

        Logger.d("Ixlalio initiated" + (mSandbox ? " in sandbox mode" : ""));
     }

    @Override
    public void startSession() {
        mActiveSessions++;
        // The work below runs only on the first of nested calls: start, start, stop leaves the
        // count at 1 and the session open.
        if (mActiveSessions == 1) {
            mAnalytics.sendStartSession();
            Logger.d("UIBuilderListener onResult");

            // Failed savable requests from earlier runs are queued again before any new report is
            // made.
            mNetwork.resendFailed();

            // Statuses completed while no receiver was registered are reported now, before the
            // receiver is added to catch later ones.
            reportCompletedStatuses();
            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(mStatusUpdateReceiver, new IntentFilter(PackageInfoReceiver.ACTION_STATUS_UPDATED));

            // Sends the installed package list only if the last successful send is over a day old.
            tryToSendPackageInfo();
            Logger.d("Session started");
        }

    }

    @Override
    public void stopSession() {
        mActiveSessions--;
        // Only the last matching stopSession ends the session; the unregister pairs with the
        // register done in startSession.
        if (mActiveSessions == 0) {
            mAnalytics.sendStopSession();

            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStatusUpdateReceiver);
            Logger.d("Session ended");
        }
    }

    @Override
    public void showOfferWall(final Context context, final OnOfferWallClosedListener listener, final String... locations) {
        // Claims the static flag or gives up, so only one show is in progress at a time.
        if (!mIsOfferWallRequestForShowing){
            mIsOfferWallRequestForShowing = true;
        } else {
            return;
        }
        try{
            // The activity is opened before the HTML is fetched; the fetch below fills it through
            // OfferWallActivity.setHtml when it answers.
            OfferWallActivity.show(context, this, new OnOfferWallClosedListener() {
                @Override
                public void onClose() {
                    if (listener != null)
                        listener.onClose();
                    // A held fetch means the wall was closed before the HTML arrived, so the fetch
                    // is cancelled and the flag freed for the next show.
                    if (mFetchRequest != null){
                        mFetchRequest.cancel();
                        mIsOfferWallRequestForShowing = false;
                        mFetchRequest = null;
                    }
                }
                @Override
                public void onError() {
                    // Calls showOfferWall again with the same arguments; if the static flag is
                    // still set, that call returns without doing anything.
                    showOfferWall(context, listener, locations);
                }
                @Override
                public void onEmpty() {
                    if (listener != null)
                        listener.onEmpty();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            Logger.e("Try to show banner on non-existent activity");
            // Freed here because no fetch will be made to free it later.
            mIsOfferWallRequestForShowing = false;
            if (listener != null)
                listener.onError();
            return;
        }

        // Uses the private string-listener overload with format html and no limit; its result is
        // the body of the first data item.
        requestOfferWall("html", new OfferWallRequestListener() {
            @Override
            public void onSuccess(String str) {
                OfferWallActivity.setHtml(str);
                mIsOfferWallRequestForShowing = false;
            }

            @Override
            public void onError() {
                mIsOfferWallRequestForShowing = false;
                // The activity opened above is closed, since there is nothing to fill it with.
                if (OfferWallActivity.getInstance() != null)
                    OfferWallActivity.getInstance().close();
                if (listener != null)
                    listener.onError();
            }

            @Override
            public void onEmpty() {
                mIsOfferWallRequestForShowing = false;
                if (OfferWallActivity.getInstance() != null)
                    OfferWallActivity.getInstance().close();
                if (listener != null)
                    listener.onEmpty();
            }
        }, null, locations);
    }

    @Override
    public void requestOfferWall(OfferWallRequestListener callback, String ... locations) {
        // Passing null for format picks the private overload that takes an
        // OfferWallRequestListener; with no format and no limit, neither parameter is sent.
        requestOfferWall(null, callback, null /* no limit */, locations);
    }

    @Override
    public void requestOfferWall(OfferWallRequestListener callback, int limit, String ... locations) {
        requestOfferWall(null, callback, limit, locations);
    }

    @Override
    public void reportOffer(final Context context, final String offer, OnOfferWallClosedListener listener) {
        try{
            // The offer is handed to OfferWallActivity before show so the wall it opens can use
            // it. If show throws, listener is called with no null check, so callers pass a
            // non-null one.
            OfferWallActivity.startOffer(offer);
            OfferWallActivity.show(context, this, listener);
        } catch (Exception e){
            Logger.e("Try to show banner on non-existent activity");
            listener.onError();
        }
    }

    /**
     * Unwraps the JSON answer for string callers. {"status":"OK","data":[{"body":"<p>x</p>"}]}
     * gives onSuccess("<p>x</p>"), an empty data array gives onEmpty, and a missing data key or
     * any JSON error gives onError. A null callback makes no request.
     */
    private void requestOfferWall(final String format, final OfferWallRequestListener callback, final Integer limit, final String ... locations) {
        if (callback != null) {
            requestOfferWall(format, new OfferWallJsonRequestListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        if (json.has("data")){
                            JSONArray data = json.getJSONArray("data");
                            int dataCount = data.length();
                            if (dataCount < 1)
                                callback.onEmpty();
                            else
                                callback.onSuccess(json.getJSONArray("data").getJSONObject(0).getString("body"));
                        }
                        else
                            callback.onError();
                    } catch (JSONException e) {
                        callback.onError();
                    }
                }
                @Override
                public void onError() {
                    callback.onError();
                }
            }, limit, locations);
        }
    }

    /**
     * Builds and queues the signed GET for offer/fetch; nothing is sent when callback is null.
     */
    private void requestOfferWall(final String format, final OfferWallJsonRequestListener callback, final Integer limit, final String ... locations) {
        if (callback != null) {
            genericUri(new ResultListener<Uri.Builder>() {

                @Override
                public void onResult(Uri.Builder builder) {
                    // Locations are joined by commas, so {"main", "bonus"} becomes main,bonus, and
                    // no locations sends the parameter empty. Uri.Builder keeps path and query
                    // apart, so adding the query before the path segments still gives
                    // .../offer/fetch?....
                    Uri.Builder fetchBuilder = builder.appendQueryParameter("locations", TextUtils.join(",", locations));
                    fetchBuilder.appendPath("offer").appendPath("fetch");
                    if (getUserId() != null)
                        fetchBuilder.appendQueryParameter(PARAM_USER_ID, getUserId());
                    if (format != null && !format.isEmpty())
                        fetchBuilder.appendQueryParameter("format", format);
                    if (limit != null) {
                        fetchBuilder.appendQueryParameter("limit", limit.toString());
                    }
                    // Signed only after every parameter is appended; anything appended to the
                    // builder later would not be in the returned Uri.
                    Uri uri = mSecret.sign(fetchBuilder);
                    Logger.e("Request offerwall: " + uri.toString());

                    Logger.d("Fetch from " + uri.toString());
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject root) {
                            try {
                                // A status other than OK, or a missing status key, counts as an
                                // error; on success the whole root object goes to the callback.
                                String status = root.getString("status");
                                if ("OK".equals(status)) {
                                    callback.onSuccess(root);
                                } else {
                                    Logger.e(status);
                                    callback.onError();
                                }
                            } catch (JSONException e) {
                                Logger.e("Json error: ", e.getMessage());
                                callback.onError();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Logger.e(volleyError, volleyError.getMessage());
                            callback.onError();
                        }
                    });
                    request.setShouldCache(false);
                    // 10-second timeout and one retry; the backoff multiplier of 1.0 keeps the
                    // retry's timeout at 10 seconds.
                    request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
                    // Kept so that closing the wall can cancel a fetch still in flight.
                    mFetchRequest = mNetwork.getRequestQueue().add(request);
                }
            });
        }
    }

    @Override
    public String getIxlalioAuthority() {
        // Same host choice as genericUri makes.
        return isSandbox() ? BASE_URL_SANDBOX : BASE_URL_MAIN;
    }

    @Override
    public void reportOfferWallStatus(final OfferWallItemStatus status) {
        Logger.d("reportOfferWallStatus");
        // Taken now: the wall may turn the same object into Strike before genericUri answers.
        final OfferWallItemStatusType action = status.getStatus();
        final int jumps = status.getJumpsCount();

        genericUri(new ResultListener<Uri.Builder>() {

            @Override
            public void onResult(Uri.Builder builder) {
                builder.appendPath("status")
                        .appendQueryParameter(PARAM_USER_ID, status.getUserId())
                        .appendQueryParameter("transaction_id", status.getTransactionId())
                        .appendQueryParameter("action", action.toString());
                // Every action but Started also sends the jump count as no_redirect, so Completed
                // with 2 jumps adds no_redirect=2.
                if (!OfferWallItemStatusType.Started.equals(action))
                    builder.appendQueryParameter("no_redirect", Integer.toString(jumps));

                // Sent as a savable request, so a failed report is stored and resent when the next
                // session starts.
                mNetwork.makeSavableRequest(mSecret.sign(builder));
            }
        });

        // The test listener is told without waiting for genericUri or the network answer.
        if (isSandbox()) {
            if (mTestStatusListener != null)
                mTestStatusListener.reported(status);
        }
    }

    private void tryToSendPackageInfo() {

        // Runs only when more than PACKAGE_UPDATE_TIME_SPAN has passed since the stored time: a
        // send 25 hours ago qualifies, and one 23 hours ago does not.
        if (System.currentTimeMillis() - IxlalioStorage.getInstance(mContext).getLastPackageInfoTime() > PACKAGE_UPDATE_TIME_SPAN) {
            genericUri(new ResultListener<Uri.Builder>() {

                @Override
                public void onResult(Uri.Builder builder) {
                    if (getUserId() != null)
                        builder.appendQueryParameter(PARAM_USER_ID, getUserId());
                    // The uid is added before signing so that it is part of the signed Uri.
                    Uri uri = mSecret.sign(builder.appendPath("status"));

                    final StringBuilder body = new StringBuilder();
                    String[] lst = mHWUtils.getApplicationsList();
                    // The body has one id field per installed app, so [com.a, com.b] gives
                    // id=com.a&id=com.b; an empty list gives an empty body.
                    for (String s : lst) {
                        if (body.length() > 0) body.append("&");
                        body.append("id=").append(s);
                    }
                    Logger.i("Packages " + uri.toString() + "\n" + body.toString());

                    // Errors are ignored: the stored time stays as it was, so the next session
                    // start tries again.
                    mNetwork.getRequestQueue().add(new Request<String>(Request.Method.POST, uri.toString(), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            // The response body is not read; any successful response is enough.
                            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
                        }

                        @Override
                        protected void deliverResponse(String response) {
                            // The time is stored only here, on success, and this stored time is
                            // what limits the next send to once a day.
                            IxlalioStorage.getInstance(mContext).setLastPackageInfoTime(System.currentTimeMillis());
                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/x-www-form-urlencoded; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                return body.toString().getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of body using utf-8");
                                return null;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void reportCompletedStatuses() {
        Set<OfferWallItemStatus> reported = new HashSet<>();
        // Completed and Error statuses are reported and dropped from storage; all others, such as
        // Started, are saved back for later.
        List<OfferWallItemStatus> statuses = IxlalioStorage.getInstance(mContext).getStatuses();
        for (OfferWallItemStatus s : statuses) {
            if (OfferWallItemStatusType.Completed.equals(s.getStatus()) || OfferWallItemStatusType.Error.equals(s.getStatus())) {
                reported.add(s);
                reportOfferWallStatus(s);
            }
        }
        // Removal waits until after the loop, since removing from the list while iterating over it
        // could throw ConcurrentModificationException.
        for (OfferWallItemStatus s : reported) {
            statuses.remove(s);
        }
        // The remaining list is saved back whole, replacing what storage held.
        IxlalioStorage.getInstance(mContext).saveStatuses(statuses);
    }

    public boolean isSandbox() {
        return this.mSandbox;
    }
    public void setUserId(String userId){this.mUserId = userId;}
    @Override
    public String getUserId(){return mUserId;}
    public void setPaymentsAmount(double paymentsAmount) {
        this.mPaymentsAmount = paymentsAmount;
    }
    public void setCurrency(String currencyName, double currencyValue) {
        this.mCurrency.put(currencyName, currencyValue);
    }
    public static void setLog(boolean log){
        Logger.setLog(log);
    }

    /**
     * @hide Use for test (sandbox) purposes ONLY
     */
    @Deprecated
    public void setIp(String ip) {
        // Allowed only in sandbox; genericUri also appends the ip only in sandbox.
        if (!isSandbox()) {
            throw new IllegalStateException("Ip is for test (sandbox) purposes only");
        }
        mTestIp = ip;
    }

    /**
     * @hide Use for test (sandbox) purposes ONLY
     */
    @Deprecated
    public void setCountryCode(String country) {
        if (!isSandbox()) {
            throw new IllegalStateException("Country is for test (sandbox) purposes only");
        }
        mTestCountry = country;
    }

    /**
     * @hide Use for test (sandbox) purposes ONLY
     */
    @Deprecated
    public void setOfferStatusListener(OfferWallItemStatusListener listener) {
        if (!isSandbox()) {
            throw new IllegalStateException("This listener is for test (sandbox) purposes only");
        }
        mTestStatusListener = listener;
    }

    /**
     * @hide Use for test (sandbox) purposes ONLY
     */
    @Deprecated
    public Activity getOfferWallDialog() {return OfferWallActivity.getInstance();}

    /**
     * Builds the base URI shared by every request once the permission request answers. The builder
     * and the caller's listener are then handed to mHWUtils.appendTo, so the listener gets its
     * builder only through that call.
     */
    private void genericUri(final ResultListener<Uri.Builder> listener) {
        mPermissionManager.request(PERMISSIONS, new PermissionRequestListener() {
            @Override
            public void onResult(RequestResult requestResult) {
                Uri.Builder builder = new Uri.Builder().scheme("https").authority(mSandbox ? BASE_URL_SANDBOX : BASE_URL_MAIN).appendEncodedPath(URL_PATH).appendQueryParameter(PARAM_APP_ID, mAppId);

                String currencies = null;
                for (String key : mCurrency.keySet()) {
                    // Values are joined with |, each as name:value with six decimals: coins=1.5
                    // and gems=2 give coins:1.500000|gems:2.000000, in HashMap order. With no
                    // currencies the variable stays null and the parameter is left out.
                    currencies = (currencies != null) ? currencies + "|" : "";
                    currencies += String.format(Locale.US, "%s:%f",key, mCurrency.get(key));
                }
                if (currencies != null)
                    builder.appendQueryParameter(PARAM_CURRENCY,currencies);

                if (mPaymentsAmount != null)
                    builder.appendQueryParameter(PARAM_PAYMENTS_AMOUNT,String.format(Locale.US, "%f", mPaymentsAmount));
                if (isSandbox() && mTestIp != null) {
                    builder.appendQueryParameter(PARAM_IP, mTestIp);
                }
                if (isSandbox() && mTestCountry != null) {
                    builder.appendQueryParameter(PARAM_TEST_COUNTRY, mTestCountry);
                }
                mHWUtils.appendTo(builder, listener);
            }
        });
    }
}
