/*
 * Tests the offer-wall activity, its WebView client and OfferWallItemStatus against OfferServer.
 * Each test builds a sandbox Ixlalio on a plain game activity. Its status listener collects status
 * types into reported, while the shared closed-listener logs close, empty or error into heard and
 * then runs the replaceable onClose hook. openWall builds the OfferWallActivity from the intent
 * last started and picks out its OfferWallView and WebViewClient. Tests then call the client's
 * callbacks by hand. tearDown closes any wall still open, so the static instance does not carry
 * into the next test.
 */
package com.ixlalio.sdk.offerwall;

import static android.Manifest.permission.READ_PHONE_STATE;
import static com.ixlalio.sdk.offerwall.OfferWallItemStatusType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.ixlalio.sdk.Ixlalio;
import com.ixlalio.sdk.IxlalioTest;
import com.ixlalio.server.OfferServer;
import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.PermissionsActivity;
import com.valtavik.activities.MainActivityLifecycleTest;
import com.valtavik.service.GcmTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    /**
     * Click URL of one offer. A transaction id is appended, and reportOffer makes the wall load
     * it.
     */
    static final String CLICK = "https://web-facade-smoke.sdk-host.example/server/sdk/1.0/offer/click?offer=1001&transaction_id=";
    Application app;
    Activity game;
    Ixlalio ix;
    final List<String> heard = new ArrayList<>();
    final List<OfferWallItemStatusType> reported = new ArrayList<>();
    /**
     * Runs after close is logged; closeButtonLetsTheListenerOpenTheNextOffer replaces it to start
     * another offer.
     */
    Runnable onClose = () -> { };
    final OnOfferWallClosedListener listener = new OnOfferWallClosedListener() {
        public void onClose() { heard.add("close"); onClose.run(); }
        public void onEmpty() { heard.add("empty"); }
        public void onError() { heard.add("error"); }
    };
    ActivityController<OfferWallActivity> wall;
    OfferWallView view;
    WebViewClient client;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IxlalioTest.online(app);
        OfferServer.start();
        game = Robolectric.setupActivity(Activity.class);
        ix = new Ixlalio(game, "valtavik-casino", "7f3c9a1e52d84b06", true);
        ix.setOfferStatusListener(s -> reported.add(s.getStatus()));
    }

    @After public void tearDown() {
        // OfferWallActivity keeps a static instance, so a wall left open would still be found by
        // the next test.
        if (OfferWallActivity.getInstance() != null) OfferWallActivity.getInstance().close();
        OfferServer.stop();
    }

    /** Starts the wall the game's last call asked for. */
    void openWall() {
        // Robolectric does not launch started activities, so the wall is built from the game's
        // next started intent.
        wall = Robolectric.buildActivity(OfferWallActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        view = find(decor(), OfferWallView.class);
        client = shadowOf(view).getWebViewClient();
    }

    void offer(String transactionId) {
        ix.reportOffer(game, CLICK + transactionId, listener);
        openWall();
        // Idling runs the load the wall posts, so the click URL is the view's last loaded URL
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View decor() { return wall.get().getWindow().getDecorView(); }

    /**
     * Depth-first search that returns the first match, v itself included, or null when nothing
     * matches.
     */
    public static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Matches both transaction id and action, because one offer can send both a start and a
     * strike.
     */
    static Map<String, String> sent(String transactionId, String action) {
        for (Map<String, String> s : OfferServer.statuses())
            if (transactionId.equals(s.get("transaction_id")) && action.equals(s.get("action"))) return s;
        return null;
    }

    /**
     * The lobby page lists Slots Mania and Word Quest but not Sky Runner. The progress bar is gone
     * once the page is in, and the ImageView is the close button.
     */
    @Test public void offerWallShowsSignedPageAndClosesByButtonAndBack() throws Exception {
        ix.showOfferWall(game, listener, "lobby");
        openWall();
        IxlalioTest.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Slots Mania") && page.contains("Word Quest") && !page.contains("Sky Runner"));
        assertNull(find(decor(), ProgressBar.class));
        find(decor(), ImageView.class).performClick();
        assertEquals(asList("close"), heard);
        assertTrue(wall.get().isFinishing());

        ix.showOfferWall(game, listener, "lobby");
        openWall();
        wall.get().onBackPressed();
        // After a back press, tearing the activity down adds no second close. Each opening reports
        // close exactly once.
        wall.pause().stop().destroy();
        assertEquals(asList("close", "close"), heard);
    }

    /**
     * Location nowhere has no offers, giving empty; a wrong secret gives error. The wall finishes
     * in both cases.
     */
    @Test public void offerWallWithoutOffersOrWithBadSecretCloses() throws Exception {
        ix.showOfferWall(game, listener, "nowhere");
        openWall();
        IxlalioTest.await(() -> heard.size() == 1);
        assertEquals(asList("empty"), heard);
        assertTrue(wall.get().isFinishing());
        new Ixlalio(game, "valtavik-casino", "wrong", true).showOfferWall(game, listener, "lobby");
        openWall();
        IxlalioTest.await(() -> heard.size() == 2);
        assertEquals(asList("empty", "error"), heard);
        assertTrue(wall.get().isFinishing());
    }

    // The phone-state permission is asked as the offer opens and answered after the store link
    @Test public void offerIsStartedJumpsAndStrikesIntoTheStore() throws Exception {
        // With the permission denied, the start status is held until the permission dialog is
        // answered.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        GcmTest.installPlayServices(app);
        ix.setUserId("u7");
        offer("tx-7");
        assertEquals(CLICK + "tx-7", shadowOf(view).getLastLoadedUrl());
        assertNotNull(find(decor(), ProgressBar.class));
        List<String> userSaw = new ArrayList<>();
        // The SDK's client was captured in openWall. This recording client on the view shows which
        // URLs the view itself is given to load.
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return userSaw.add(url); }
        });
        assertTrue(client.shouldOverrideUrlLoading(view, "https://tracker.example/hop"));
        assertEquals("https://tracker.example/hop", shadowOf(view).getLastLoadedUrl());
        assertEquals(asList("https://tracker.example/hop"), userSaw);

        // A market link opens in the store package. It reports Strike after Started, saves a
        // status with the link's id as store id, and closes the wall.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.slotsmania"));
        Intent store = shadowOf(wall.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.slotsmania", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(asList(Started, Strike), reported);
        OfferWallItemStatus saved = IxlalioStorage.getInstance(app).getStatuses().get(0);
        assertEquals("tx-7", saved.getTransactionId());
        assertEquals("com.example.slotsmania", saved.getStoreId());
        assertEquals(asList("close"), heard);
        assertTrue(wall.get().isFinishing());
        // Nothing is sent for the offer while the permission question is still open.
        assertNull(sent("tx-7", "start"));
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // Answering the dialog releases both requests. start carries the user id and no
        // no_redirect. strike carries no_redirect=1 and the advertising id.
        Robolectric.buildActivity(PermissionsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        IxlalioTest.await(() -> OfferServer.statuses().size() == 2);
        assertEquals("u7", sent("tx-7", "start").get("uid"));
        assertNull(sent("tx-7", "start").get("no_redirect"));
        assertEquals("1", sent("tx-7", "strike").get("no_redirect"));
        assertEquals(AdvertisingIdService.id(app), sent("tx-7", "strike").get("google_adv_id"));
    }

    // Without the store app, a browser takes the store link's http form
    @Test public void storeLinkFallsBackToHttpAndCloseLinkClosesTheWall() {
        // With checkActivities on, startActivity throws when nothing resolves the intent. Only an
        // http browser is installed, so the market intent cannot open.
        shadowOf(app).checkActivities(true);
        MainActivityLifecycleTest.installBrowser(app, "http");
        offer("tx-8");
        client.shouldOverrideUrlLoading(view, "market://details?id=com.example.wordquest&referrer=wall");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.wordquest&referrer=wall",
                shadowOf(wall.get()).getNextStartedActivity().getDataString());
        assertEquals(asList(Started, Strike), reported);
        assertEquals("com.example.wordquest", IxlalioStorage.getInstance(app).getStatuses().get(0).getStoreId());

        offer("tx-9");
        assertTrue(client.shouldOverrideUrlLoading(view, "ixlalio://close"));
        assertEquals(asList("close", "close"), heard);
        assertTrue(wall.get().isFinishing());
    }

    @Test public void loadAndSslErrorsFailTheOfferAndShowTheErrorView() {
        offer("tx-e");
        // A load error removes the web view, shows the error text and reports Error. The SSL error
        // then reports a second Error.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", CLICK + "tx-e");
        assertNull(find(decor(), OfferWallView.class));
        assertTrue(find(decor(), TextView.class).getText().toString().startsWith("Sorry this offer is not available now."));
        client.onReceivedSslError(view, new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, CLICK));
        assertEquals(asList(Started, Error, Error), reported);
        assertTrue(client.shouldOverrideUrlLoading(view, "https://tracker.example/after"));
        // After an error, new links are consumed without being loaded, so the click URL stays the
        // last one loaded.
        assertEquals(CLICK + "tx-e", shadowOf(view).getLastLoadedUrl());
        // The error view stays for about two seconds before the wall closes with error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(asList("error"), heard);
        assertTrue(wall.get().isFinishing());
    }

    // the close button resets the wall first, so its listener may open the next offer at once
    @Test public void closeButtonLetsTheListenerOpenTheNextOfferEvenFromTheApplication() {
        offer("tx-c1");
        // The next offer is opened with the application as context, so its intent is read from the
        // application's shadow.
        onClose = () -> ix.reportOffer(app, CLICK + "tx-c2", listener);
        find(decor(), ImageView.class).performClick();
        assertEquals(asList("close"), heard);
        wall = Robolectric.buildActivity(OfferWallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CLICK + "tx-c2", shadowOf(find(decor(), OfferWallView.class)).getLastLoadedUrl());
    }

    /**
     * After onPageFinished, a page that does not move on is failed once about 4 seconds pass: at
     * 3.9 s nothing is reported, at 4.1 s Error is.
     */
    @Test public void redirectWatchdogFailsAStuckPageUnlessItMovesOnOrTheWallCloses() {
        offer("tx-w1");
        client.onPageFinished(view, CLICK + "tx-w1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(asList(Started), reported);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(asList(Started, Error), reported);
        wall.get().close();

        offer("tx-w2");
        client.onPageFinished(view, CLICK + "tx-w2");
        // Navigating on after the page finished cancels the pending failure.
        client.shouldOverrideUrlLoading(view, "https://tracker.example/next");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        wall.get().close();

        offer("tx-w3");
        client.onPageFinished(view, CLICK + "tx-w3");
        find(decor(), ImageView.class).performClick();
        // Closing by the button cancels it too, and no Error follows even after the activity is
        // destroyed.
        wall.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(asList(Started, Error, Started, Started), reported);
        // Only the button click reaches the listener; calling close() directly adds nothing to
        // heard.
        assertEquals(asList("close"), heard);
    }

    /**
     * Only details links with an id get an http form. Query values keep their encoding, and a
     * search link gives null.
     */
    @Test public void httpUrlIsBuiltOnlyForLinksWithAnId() {
        assertEquals("http://play.google.com/store/apps/details?id=com.x&referrer=a%20b",
                OfferWallWebViewClient.getHttpUrl("market://details?id=com.x&referrer=a%20b"));
        assertNull(OfferWallWebViewClient.getHttpUrl("market://search?q=casino"));
    }

    @Test public void statusGoesToJsonAndBack() throws Exception {
        // A status built without a store id round-trips with a null store id.
        assertNull(new OfferWallItemStatus(new OfferWallItemStatus("t0", "u").toJSON()).getStoreId());
        OfferWallItemStatus status = new OfferWallItemStatus("t1", null);
        status.setStoreId("com.x");
        status.jump();
        status.jump();
        status.setStatus(Strike);
        JSONObject json = status.toJSON();
        assertEquals("strike", json.getString("status"));
        OfferWallItemStatus back = new OfferWallItemStatus(json);
        // Two jump calls round-trip as a jump count of 2, and a null user id stays null.
        assertEquals(asList("t1", "com.x", 2, null, Strike),
                asList(back.getTransactionId(), back.getStoreId(), back.getJumpsCount(), back.getUserId(), back.getStatus()));
        json.remove("jumps");
        // jumps is required when reading JSON back, so its absence throws JSONException.
        assertThrows(JSONException.class, () -> new OfferWallItemStatus(json));
        // Each type parses back from its toString. Any other text, including the capitalised
        // Strike, and null parse to Error.
        for (OfferWallItemStatusType type : values()) assertSame(type, parse(type.toString()));
        assertEquals(Error, parse("Strike"));
        assertEquals(Error, parse(null));
    }
}
