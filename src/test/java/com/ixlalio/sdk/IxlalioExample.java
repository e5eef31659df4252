/*
 * Drives the offer-wall SDK end to end the way a game would, printing each step instead of
 * asserting. It prepares network, permissions and Play services, starts OfferServer, opens the
 * wall from a plain activity and reads the HTML the wall loaded. It then taps the page's first
 * https link through the wall's WebViewClient, follows the server's redirect by hand and lets the
 * client handle the store link. Finally it waits until OfferServer has recorded statuses and a
 * package list, and prints them. OfferServer is stopped in finally, so a failure part-way does not
 * leave it running.
 */
package com.ixlalio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebViewClient;

import com.ixlalio.sdk.offerwall.OfferWallActivity;
import com.ixlalio.sdk.offerwall.OfferWallTest;
import com.ixlalio.sdk.offerwall.OfferWallView;
import com.ixlalio.sdk.offerwall.OnOfferWallClosedListener;
import com.ixlalio.server.OfferServer;
import com.valtavik.service.GcmTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game as the offer-wall SDK's caller against the offer-server stand-in and prints what
 * comes back: {@code mvn -B test -Dtest=IxlalioExample}
 */
@RunWith(RobolectricTestRunner.class)
public class IxlalioExample {
    @Test public void playTheOfferWall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // online must run before the Ixlalio is built. It installs a fresh IxlalioStorage
        // singleton for this application and clears the static showing flag, so state from an
        // earlier test cannot leak in.
        IxlalioTest.online(app);
        GcmTest.installPlayServices(app);
        OfferServer.start();
        try {
            Activity game = Robolectric.setupActivity(Activity.class);
            Ixlalio ixlalio = new Ixlalio(game, "valtavik-casino", "7f3c9a1e52d84b06", true);
            ixlalio.setUserId("player-1");
            // The listener can only be set because the fourth constructor argument is true. With
            // false, setOfferStatusListener throws IllegalStateException, as
            // sandboxSettersRefusedInProduction checks.
            ixlalio.setOfferStatusListener(s -> System.out.println("SDK reports " + s.getStatus() + " for " + s.getTransactionId()));
            ixlalio.startSession();

            // showOfferWall only records a started activity on the game. Robolectric does not
            // launch it, so the wall is built by hand from the game's next started intent.
            ixlalio.showOfferWall(game, new OnOfferWallClosedListener() {
                public void onClose() { System.out.println("Offer wall closed"); }
                public void onEmpty() { System.out.println("No offers"); }
                public void onError() { System.out.println("Offer wall failed"); }
            }, "lobby");
            OfferWallActivity wall = Robolectric.buildActivity(OfferWallActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            OfferWallView view = OfferWallTest.find(wall.getWindow().getDecorView(), OfferWallView.class);
            // await idles the main looper between polls so the SDK's posted work can run. The page
            // reaches the view through loadDataWithBaseURL, so that call's data is the wall's
            // HTML.
            IxlalioTest.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
            String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
            System.out.println("The wall shows:\n" + page);

            // The player taps the first offer: the WebView asks the SDK's client about the link, loads
            // it, and asks the client again about the server's redirect to the store.
            Matcher link = Pattern.compile("href=\"(https://[^\"]+)\"").matcher(page);
            // If the page holds no https link, find returns false and group(1) throws
            // IllegalStateException, which ends the run.
            link.find();
            WebViewClient client = shadowOf(view).getWebViewClient();
            System.out.println("Tapping " + link.group(1));
            client.shouldOverrideUrlLoading(view, link.group(1));
            HttpURLConnection click = (HttpURLConnection) new URL(link.group(1)).openConnection();
            // With redirects off, the response keeps its Location header instead of being
            // followed. getHeaderField is what actually sends the request.
            click.setInstanceFollowRedirects(false);
            String store = click.getHeaderField("Location");
            System.out.println("The server redirects to " + store);
            client.shouldOverrideUrlLoading(view, store);
            // The store link is opened by the wall activity, so its intent is read from the wall's
            // shadow rather than the game's.
            android.content.Intent opened = shadowOf(wall).getNextStartedActivity();
            System.out.println("The store app " + opened.getPackage() + " opens " + opened.getDataString());

            // Two statuses are awaited because, for one tapped offer, OfferWallTest expects a
            // start and a strike.
            IxlalioTest.await(() -> OfferServer.statuses().size() >= 2 && !OfferServer.packageLists().isEmpty());
            ixlalio.stopSession();
            System.out.println("Installed packages posted: " + OfferServer.packageLists());
            for (Map<String, String> s : OfferServer.statuses()) {
                System.out.println("Server recorded status: action=" + s.get("action") + " transaction_id=" + s.get("transaction_id")
                        + " uid=" + s.get("uid") + " no_redirect=" + s.get("no_redirect") + " google_adv_id=" + s.get("google_adv_id"));
            }
        } finally {
            OfferServer.stop();
        }
    }
}
