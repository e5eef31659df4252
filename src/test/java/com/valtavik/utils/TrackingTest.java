package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.google.android.gms.analytics.CampaignTrackingService;
import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private Application app;
	private MainActivity game;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// The launch link given here is what MAT later reports as referral_url.
		game = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("casino://bonus"))).setup().get();
	}

	private static String lastMat() {
		// The list must be non-empty, so lastMat is only called after at least one measurement has
		// been logged.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobileAppTracker");
		return logs.get(logs.size() - 1).msg;
	}

	// The Play Store's referrer broadcast reaches the manifest receiver, which keeps it for the
	// game and hands it to Google Analytics, Adjust, AppsFlyer and MAT.
	@Test
	public void installReferrerIsKeptAndHandedOn() throws Exception {
		assertNull(HWUtils.getInstallUrl());
		// The %26 shows which SDKs keep the referrer raw and which decode it.
		String referrer = "utm_source=promo%26x&utm_campaign=spring";
		// setPackage makes the broadcast explicit to this app, so it reaches the manifest
		// receiver.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		// Broadcast delivery runs on the main looper, so the looper is idled before checking what
		// the receiver did.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(referrer, HWUtils.getInstallUrl());

		// The next started service is the campaign tracking service, and it carries the raw
		// referrer.
		Intent ga = shadowOf(app).getNextStartedService();
		assertEquals(CampaignTrackingService.class.getName(), ga.getComponent().getClassName());
		assertEquals(referrer, ga.getStringExtra("referrer"));
		// Adjust keeps the referrer in a private field read by reflection. Its value is decoded,
		// so promo%26x becomes promo&x.
		Field adjust = Adjust.getDefaultInstance().getClass().getDeclaredField("referrer");
		adjust.setAccessible(true);
		assertEquals("utm_source=promo&x&utm_campaign=spring", adjust.get(Adjust.getDefaultInstance()));
		// The AppsFlyer preferences keep the referrer undecoded.
		assertEquals(referrer, app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));
		assertEquals("install referrer: " + referrer, lastMat());
	}

	// Each MAT measurement carries the device ids, the launch link, the user and, after
	// receiveInstall, the install referrer.
	@Test
	public void matMeasurementsCarryGameData() {
		// ANDROID_ID and the signature must be in place before UDID.initialize reads them.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// A device's app is always signed; UDID.initialize reads the signatures.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
		UDID.initialize(game);

		MATManager mat = MATManager.getInstance();
		mat.init("adv-1", "conversion-key");
		mat.didBecomeActive();
		String session = lastMat();
		// google_aid is null because no advertising id is available. install_referrer is null
		// because receiveInstall has not run yet.
		assertTrue(session, session.startsWith("measure session: advertiser_id=adv-1 package_name=com.valtavik google_aid=null"));
		assertTrue(session.contains(" android_id=a1b2c3d4 "));
		assertTrue(session.contains(" referral_url=casino://bonus "));
		assertTrue(session.endsWith(" install_referrer=null"));

		// The user id passed to action appears as user_id in the login measurement.
		mat.action("acc-7", "login");
		assertTrue(lastMat().startsWith("measure login: "));
		assertTrue(lastMat().contains(" user_id=acc-7 "));

		// receiveInstall stores the referrer, so every later measurement ends with
		// install_referrer=utm_source=ad.
		mat.receiveInstall(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		mat.purchase("acc-8", "chips_small", 10.0, "order-1");
		String purchase = lastMat();
		assertTrue(purchase, purchase.startsWith("measure purchase: "));
		assertTrue(purchase.contains(" user_id=acc-8 "));
		// The unit price stays 10.0 while the revenue is 7.0, which is 70% of the price, and the
		// currency is fixed to USD.
		assertTrue(purchase, purchase.endsWith(" install_referrer=utm_source=ad items=[{item=chips_small, quantity=1, unit_price=10.0, revenue=7.0}] revenue=7.0 currency=USD ref_id=order-1"));
	}
}
