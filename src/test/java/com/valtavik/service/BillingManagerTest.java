/*
 * Tests BillingManager on Robolectric against an in-app billing service bound through the shadow
 * application. Each outcome reaches the game as a "Payment.<method>(<argument>)" string in
 * UnityPlayer.messages. The helpers read the newest of these strings and parse its JSON argument.
 * connect() maps the store's bind intent to a given binder and initializes a fresh manager. It
 * also flushes the main looper so the connection callbacks have run before any assertion.
 * Purchases go through a BillingActivity that the test builds from the intent the game started.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.*;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;
import com.valtavik.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private Application app;
	private MainActivity game;

	@Before
	public void start() {
		// messages is static; clearing it lets the list comparison and last() see only this test's
		// output.
		UnityPlayer.messages.clear();
		// AsyncTask background work runs inline on the calling thread, so only the main-looper
		// posts remain for idle() to flush.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void quietLog() throws Exception { // Log.enable() is for good; other tests expect it off
		// The flag is a private static field, hence reflection and set(null, ...).
		Field enabled = Log.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		enabled.set(null, false);
	}

	private BillingManager connect(IBinder store) {
		// The shadow hands back the given binder only for a bind intent matching this action and
		// package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
		BillingManager billing = new BillingManager();
		billing.initialize();
		// Without idling, onServiceConnected would not yet have run, and the connect messages
		// would be missing.
		idle();
		return billing;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws IndexOutOfBoundsException if no message has been sent yet.
	 */
	private static String last() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	private static JSONObject payload(String method) throws Exception {
		String m = last();
		assertTrue(m, m.startsWith("Payment." + method + "("));
		// The prefix "Payment." is 8 characters plus "(" is 1; for method "X" in
		// "Payment.X({...})" this skips 10 characters and drops the closing ")".
		return new JSONObject(m.substring(method.length() + 9, m.length() - 1));
	}

	// The game's billing calls against the store stand-in; the purchase succeeds only by the
	// store's result, delivered here to BillingActivity.
	@Test
	public void gameBuysChipsThroughStore() throws Exception {
		// Logging is turned on so the consume error later shows up in ShadowLog under the "Unity"
		// tag.
		Log.enable();
		BillingManager billing = connect(Robolectric.setupService(StoreBillingService.class).onBind(null));
		// Connecting sends exactly these two messages, in this order.
		assertEquals(Arrays.asList("Payment.ServiceConnected()", "Payment.OnBillingSupported()"), UnityPlayer.messages);

		billing.requestProducts(7, new String[] {"chips_small", "chips_gold"});
		idle();
		JSONObject products = payload("OnRequestProductsSuccess");
		// The request id passed in comes back in the payload; two SKUs are asked for, but only one
		// product entry is returned.
		assertEquals(7, products.getInt("requestID"));
		assertEquals("$0.99", products.getJSONArray("products").getJSONObject(0).getString("price"));
		assertEquals(1, products.getJSONArray("products").length());

		billing.purchaseProduct("chips_small", "payload-1");
		// purchaseProduct starts BillingActivity from the game; building it from that intent runs
		// the flow the game launched.
		Intent buy = shadowOf(game).getNextStartedActivity();
		ActivityController<BillingActivity> flow = Robolectric.buildActivity(BillingActivity.class, buy).setup();
		// BillingActivity launches the store's intent sender under BILLING_REQUEST_CODE, which the
		// result below must carry.
		IntentSenderRequest store = shadowOf(flow.get()).getLastIntentSenderRequest();
		assertEquals(BillingManager.BILLING_REQUEST_CODE, store.requestCode);
		String data = "{\"productId\":\"chips_small\",\"purchaseToken\":\"tok\",\"developerPayload\":\"payload-1\"}";
		// Response code 0 plus the purchase data and signature extras become the success payload,
		// with the data string passed through unchanged as originalJson.
		flow.get().onActivityResult(store.requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		flow.destroy();
		JSONObject bought = payload("OnPurchaseProductSuccess");
		assertEquals("sig", bought.getString("signature"));
		assertEquals(data, bought.getString("originalJson"));

		// A flow left without the store's result reports failure.
		billing.purchaseProduct("chips_large", null);
		flow = Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		// RESULT_CANCELED with null data gives a failure naming the product, with a fixed error
		// text.
		flow.get().onActivityResult(BillingManager.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		flow.destroy();
		assertEquals("Payment.OnPurchaseProductFailed({\"product\":\"chips_large\",\"error\":\"Unable to buy item.\"})", last());

		billing.requestPurchases();
		idle();
		assertEquals("Payment.OnRequestPurchasesSuccess({\"purchases\":[]})", last());

		billing.consumePurchase("tok");
		idle();
		// The store answers this consume with response code 8; the assertion matches the logged
		// text character for character, including its wording.
		assertEquals("[Native] Error consuming consuming purchase with token: tok. Response Code: 8",
				ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);

		// The manager is itself the ServiceConnection, so after unitialize it appears among the
		// unbound connections.
		billing.unitialize();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(billing));
		billing.requestPurchases();
		// After unbinding, the failure is reported synchronously, without an idle().
		assertEquals("Payment.OnRequestPurchasesFailed(Billing service is not initialized)", last());
	}

	// RESPONSE_CODE: Integer, Long narrowed, missing counts as OK, any other type throws.
	@Test
	public void responseCodeTypes() {
		Bundle b = new Bundle();
		// An empty Bundle has no RESPONSE_CODE and counts as 0.
		assertEquals(0, BillingManager.getResponseCode(b));
		b.putInt("RESPONSE_CODE", 7);
		assertEquals(7, BillingManager.getResponseCode(b));
		// putLong replaces the Integer under the same key; the Long 4 comes back narrowed to int.
		b.putLong("RESPONSE_CODE", 4L);
		assertEquals(4, BillingManager.getResponseCode(b));
		assertEquals(4, BillingManager.getResponseCode(new Intent().putExtras(b)));
		// Extras without RESPONSE_CODE also give 0.
		assertEquals(0, BillingManager.getResponseCode(new Intent().putExtra("x", 1)));
		b.putString("RESPONSE_CODE", "0");
		// A String under the key is neither Integer nor Long, so both overloads throw.
		assertThrows(RuntimeException.class, () -> BillingManager.getResponseCode(b));
		assertThrows(RuntimeException.class, () -> BillingManager.getResponseCode(new Intent().putExtras(b)));
	}

	// Owned purchases follow INAPP_CONTINUATION_TOKEN across pages; a failing page fails them all.
	@Test
	public void purchasesFollowContinuationPages() throws Exception {
		// A one-element array lets the anonymous stub read a value the test changes later.
		final int[] pageTwoCode = {0};
		BillingManager billing = connect(new IInAppBillingService.Stub() {
			public int isBillingSupported(int v, String p, String t) { return 0; }
			public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return null; }
			public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return null; }
			public int consumePurchase(int v, String p, String t) { return 0; }
			// A null token asks for page one, which returns response code 0 and continuation
			// "page2"; the second call gets pageTwoCode and a null token, which ends the paging.
			public Bundle getPurchases(int v, String p, String t, String token) {
				Bundle page = new Bundle();
				String n = token == null ? "1" : "2";
				page.putInt("RESPONSE_CODE", token == null ? 0 : pageTwoCode[0]);
				page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{\"orderId\":\"o" + n + "\"}")));
				page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("s" + n)));
				page.putString("INAPP_CONTINUATION_TOKEN", token == null ? "page2" : null);
				return page;
			}
		});
		billing.requestPurchases();
		idle();
		JSONArray owned = payload("OnRequestPurchasesSuccess").getJSONArray("purchases");
		// Both pages are merged in page order, so entry 1 is page two's purchase.
		assertEquals(2, owned.length());
		assertEquals("s2", owned.getJSONObject(1).getString("signature"));
		assertEquals("{\"orderId\":\"o2\"}", owned.getJSONObject(1).getString("originalJson"));
		// Response code 6 on page two fails the whole request, although page one succeeded.
		pageTwoCode[0] = 6;
		billing.requestPurchases();
		idle();
		assertEquals("Payment.OnRequestPurchasesFailed(Cant get purchases)", last());
	}
}
