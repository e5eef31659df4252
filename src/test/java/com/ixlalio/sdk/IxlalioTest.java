/*
 * Tests the Ixlalio SDK facade against OfferServer, which setUp starts and tearDown stops for each
 * test. online and await are shared with the other test classes. online prepares connectivity,
 * permissions and the SDK's static singletons for the current application. await pumps the main
 * looper until a condition holds. Tests read what reached the server through
 * OfferServer.statuses() and packageLists(), and what the SDK logged through ShadowLog. They cover
 * session start and stop, sandbox-only setters, offer-wall requests, install broadcasts, the
 * install referrer and the permission dialog.
 */
package com.ixlalio.sdk;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixlalio.sdk.offerwall.OfferWallItemStatus;
import com.ixlalio.sdk.offerwall.OfferWallItemStatusType;
import com.ixlalio.sdk.offerwall.OfferWallRequestListener;
import com.ixlalio.server.OfferServer;
import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.PermissionsActivity;
import com.ixlalio.util.Secret;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IxlalioTest {
    /**
     * A different secret with the same app id makes requests fail, which the offer-wall tests see
     * as onError.
     */
    static final String APP = "valtavik-casino", SECRET = "7fcd2595012cc956";
    Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        online(app);
        OfferServer.start();
    }

    @After public void tearDown() { OfferServer.stop(); }

    /** Wi-Fi with a type name, the SDK's permissions granted, its statics set for this test's application. */
    public static void online(Application app) {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_WIFI_STATE, INTERNET, ACCESS_NETWORK_STATE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the field is written directly to
        // give the connection a name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Robolectric builds a new application for each test. This replaces the storage singleton
        // so it wraps the current application rather than one from an earlier test.
        ReflectionHelpers.setStaticField(IxlalioStorage.class, "mInstance", new IxlalioStorage(app));
        ReflectionHelpers.setStaticField(Ixlalio.class, "mIsOfferWallRequestForShowing", false);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds in all. Each round idles the
        // main looper so work posted to it gets run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The final check also passes a condition that became true during the last sleep.
        assertTrue("timed out", done.getAsBoolean());
    }

    static Map<String, String> sent(String transactionId) {
        // Returns the first status recorded for the id, or null. That is why the await conditions
        // compare it with null.
        for (Map<String, String> s : OfferServer.statuses()) if (transactionId.equals(s.get("transaction_id"))) return s;
        return null;
    }

    public static OfferWallItemStatus status(String transactionId, String storeId) {
        OfferWallItemStatus s = new OfferWallItemStatus(transactionId, "u1");
        s.setStoreId(storeId);
        return s;
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) if (l.msg.contains(text)) return true;
        return false;
    }

    @Test public void sessionSendsEventsSavedUrlsCompletedStatusesAndPackages() throws Exception {
        // Dry run keeps analytics hits from being sent, but they are still logged under GAv4,
        // which the last assertions read.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.wordquest";
        // The installed package is expected to appear in a posted package list, which the listed
        // condition checks.
        shadowOf(app.getPackageManager()).installPackage(game);
        IxlalioStorage storage = IxlalioStorage.getInstance(app);
        // A signed status URL is saved before the session starts; startSession is expected to send
        // it as tx-saved.
        storage.save(new Secret(SECRET).sign(Uri.parse("https://web-facade-smoke.sdk-host.example/server/sdk/1.0/status?app_id=" + APP
                + "&transaction_id=tx-saved&action=strike").buildUpon()).toString());
        OfferWallItemStatus done = status("tx-done", "com.example.slotsmania");
        done.setStatus(OfferWallItemStatusType.Completed);
        // A saved Completed status is expected to be sent with action complete, reported to the
        // listener, and removed from storage.
        storage.saveStatuses(Collections.singletonList(done));
        Ixlalio.setLog(true);
        Ixlalio ix = new Ixlalio(app, APP, SECRET, true);
        List<OfferWallItemStatus> heard = new ArrayList<>();
        ix.setOfferStatusListener(heard::add);
        // Amounts are sent with six decimals: currency gold at 1.5 becomes gold:1.500000, and 9.99
        // becomes 9.990000.
        ix.setCurrency("gold", 1.5);
        ix.setPaymentsAmount(9.99);
        ix.setIp("10.0.0.7");
        ix.setCountryCode("de");

        ix.startSession();
        BooleanSupplier listed = () -> OfferServer.packageLists().stream().anyMatch(l -> l.contains("com.example.wordquest"));
        await(() -> sent("tx-saved") != null && sent("tx-done") != null && listed.getAsBoolean());
        ix.stopSession();
        // session_out is only logged after stopSession, so it is awaited separately.
        await(() -> logged("GAv4", "ea=session_out"));

        Map<String, String> completed = sent("tx-done");
        assertEquals("complete", completed.get("action"));
        assertEquals("gold:1.500000", completed.get("currency"));
        assertEquals("9.990000", completed.get("payments_amount"));
        assertEquals("10.0.0.7", completed.get("ip"));
        assertEquals("de", completed.get("country"));
        assertEquals(OfferWallItemStatusType.Completed, heard.get(0).getStatus());
        assertTrue(storage.getStatuses().isEmpty());
        assertTrue(logged("GAv4", "ea=session_in") && logged("GAv4", "tid=UA-XXXXXXXX-1"));
        assertTrue(logged("Ixlalio", "Packages https://web-facade-smoke.sdk-host.example/"));
    }

    /**
     * In production mode each sandbox setter must throw IllegalStateException.
     */
    @Test public void sandboxSettersRefusedInProduction() {
        Ixlalio live = new Ixlalio(app, APP, SECRET, false);
        Runnable[] setters = {() -> live.setIp("10.0.0.7"), () -> live.setCountryCode("de"), () -> live.setOfferStatusListener(s -> { })};
        for (Runnable r : setters) assertThrows(IllegalStateException.class, r::run);
    }

    /**
     * Location filtering and limits, checked against OfferServer's offers. shop and bonus with
     * limit 2 give slotsmania then skyrunner. nowhere and bonus with limit 1 give skyrunner alone.
     * nowhere without a limit gives onEmpty, and a wrong secret gives onError.
     */
    @Test public void requestOfferWallSuccessEmptyAndError() throws Exception {
        Ixlalio ix = new Ixlalio(app, "valtavik-casino-test", "test-secret", true);
        JSONArray offers = new JSONArray(fetch(ix, 2, "shop", "bonus"));
        assertEquals(2, offers.length());
        assertEquals("com.example.slotsmania", offers.getJSONObject(0).getString("package"));
        assertEquals("com.example.skyrunner", offers.getJSONObject(1).getString("package"));
        offers = new JSONArray(fetch(ix, 1, "nowhere", "bonus"));
        assertEquals(1, offers.length());
        assertEquals("com.example.skyrunner", offers.getJSONObject(0).getString("package"));
        assertEquals("empty", fetch(ix, null, "nowhere"));
        assertEquals("error", fetch(new Ixlalio(app, "valtavik-casino-test", "wrong", true), null, "lobby"));
    }

    static String fetch(Ixlalio ix, Integer limit, String... locations) throws Exception {
        // A one-element array lets the anonymous listener store its result in a local. Any of the
        // three callbacks ends the wait.
        final String[] got = new String[1];
        OfferWallRequestListener l = new OfferWallRequestListener() {
            public void onSuccess(String body) { got[0] = body; }
            public void onError() { got[0] = "error"; }
            public void onEmpty() { got[0] = "empty"; }
        };
        // A null limit picks the overload without a limit.
        if (limit == null) ix.requestOfferWall(l, locations);
        else ix.requestOfferWall(l, limit, locations);
        await(() -> got[0] != null);
        return got[0];
    }

    /**
     * An ACTION_PACKAGE_ADDED broadcast for a saved status's package completes it. A completion
     * that cannot reach the server is kept as a URL and sent by the next session.
     */
    @Test public void installCompletesSavedStatusAndFailedSendsWaitForNextSession() throws Exception {
        Ixlalio ix = new Ixlalio(app, APP, SECRET, true);
        ix.startSession();
        await(() -> !OfferServer.packageLists().isEmpty());
        IxlalioStorage.getInstance(app).saveStatus(status("tx-inst", "com.example.slotsmania"));
        packageAdded("com.example.slotsmania");
        await(() -> sent("tx-inst") != null);
        assertEquals("complete", sent("tx-inst").get("action"));

        // With the server down, the send fails and the URL lands under urls in the com.ixlalio
        // preferences. The status itself is already removed from the saved statuses.
        OfferServer.stop();
        IxlalioStorage.getInstance(app).saveStatus(status("tx-late", "com.example.wordquest"));
        packageAdded("com.example.wordquest");
        SharedPreferences saved = app.getSharedPreferences("com.ixlalio", Context.MODE_PRIVATE);
        await(() -> saved.contains("urls"));
        assertTrue(IxlalioStorage.getInstance(app).getStatuses().isEmpty());
        OfferServer.start();
        // Restarting the session resends the kept URL, after which the urls entry is expected to
        // be gone.
        ix.stopSession();
        ix.startSession();
        await(() -> sent("tx-late") != null);
        assertEquals("complete", sent("tx-late").get("action"));
        assertFalse(saved.contains("urls"));
    }

    /** Robolectric registers manifest receivers by action only, so no package: broadcast reaches them: hand it over. */
    void packageAdded(String pkg) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // Each receiver is called directly on this thread, so onReceive has returned before the
        // next line runs.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(added)) r.onReceive(app, added);
    }

    @Test public void installReferrerRidesOnEveryRequest() throws Exception {
        // Idling lets the receiver store the referrer. The status request is then expected to
        // carry each referrer pair as a parameter, along with open_udid.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=casino_ads&utm_campaign=spring"));
        shadowOf(Looper.getMainLooper()).idle();
        new Ixlalio(app, APP, SECRET, true).reportOfferWallStatus(status("tx-ref", "com.example.slotsmania"));
        await(() -> sent("tx-ref") != null);
        assertEquals("casino_ads", sent("tx-ref").get("utm_source"));
        assertEquals("spring", sent("tx-ref").get("utm_campaign"));
        assertNotNull(sent("tx-ref").get("open_udid"));
    }

    @Test public void withReferrerAppendsWholePairsOnly() {
        SharedPreferences prefs = app.getSharedPreferences("com.ixlalio", Context.MODE_PRIVATE);
        // Traced cases: with no referrer, the URI is unchanged. a=1&b&c=3 adds only a=1. a=1=2&c=3
        // adds a=1 and c=3.
        assertEquals("x://h", InstallReferrerBroadcastReceiver.withReferrer(app, Uri.parse("x://h").buildUpon()).toString());
        prefs.edit().putString("referrer", "a=1&b&c=3").commit();
        assertEquals("x://h?a=1", InstallReferrerBroadcastReceiver.withReferrer(app, Uri.parse("x://h").buildUpon()).toString());
        prefs.edit().putString("referrer", "a=1=2&c=3").commit();
        assertEquals("x://h?a=1&c=3", InstallReferrerBroadcastReceiver.withReferrer(app, Uri.parse("x://h").buildUpon()).toString());
    }

    @Test public void deniedPermissionIsAskedForOnceAndRequestStillSent() throws Exception {
        // Denies READ_PHONE_STATE. Reporting a status then opens PermissionsActivity with that
        // permission in its permissions extra, and the dialog asks the system for it.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        Activity game = Robolectric.setupActivity(Activity.class);
        new Ixlalio(game, APP, SECRET, true).reportOfferWallStatus(status("tx-perm", "com.example.slotsmania"));
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertEquals(Collections.singletonList(READ_PHONE_STATE), ask.getStringArrayListExtra("permissions"));
        PermissionsActivity dialog = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);
        // A denial finishes the dialog, yet the status is still sent.
        dialog.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialog.isFinishing());
        await(() -> sent("tx-perm") != null);
    }
}
