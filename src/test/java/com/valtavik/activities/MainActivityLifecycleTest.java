/*
 * Robolectric tests of MainActivity's start-up and running behaviour. They cover launch from the
 * built manifest, immersive UI restored after the system clears it, battery level reporting and
 * the error dialog when start-up throws. They also cover the launch URL taken from start and new
 * intents, and the once-a-minute limit on memory warnings sent to Unity. setUp resets static state
 * in UnityPlayer and HWUtils and posts a 45% unplugged battery broadcast before each test, since
 * these statics are shared by every test. installBrowser is public so other test classes can
 * register a URL handler.
 */
package com.valtavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.valtavik.R;
import com.valtavik.imageSelector.TouchImageView;
import com.valtavik.utils.HWUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLifecycleTest {
	/**
	 * The flags the activity is expected to keep on its decor view: stable full-screen layout,
	 * hidden navigation and status bars, sticky immersive.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	/**
	 * The exact message UnityPlayer records for a forwarded memory warning.
	 */
	private static final String WARNING = "HWUtils.InvokeMemoryWarning()";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		HWUtils.setAppLaunchUrl(null);
		// A level of 1 differs from the 0.45 the broadcast gives, so a later read of 0.45 shows
		// the broadcast was read.
		HWUtils.setBatteryStatus(1, false);
		battery(45, 0);
	}

	/**
	 * Sticky broadcast on a 0-100 scale, so level 45 reads as 0.45; plugged 0 means running on
	 * battery.
	 */
	private void battery(int level, int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	// The launcher starts the game from the manifest as built
	@Test
	public void startsFromManifestInImmersiveModeWithBatteryAndPermissions() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertSame(a, UnityPlayer.currentActivity);
		assertNotNull(a.getPermissionManager());
		// A plain launcher intent leaves the launch URL empty, not null.
		assertEquals("", HWUtils.getAppLaunchUrl());

		View decor = a.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		// Clears the flags and dispatches the change as the system would; the activity's listener
		// is expected to put the immersive flags back.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		assertEquals(0.45f, HWUtils.getBatteryChargeLevel(), 1e-6f);
		// Plugged in over USB, the reported level is exactly 1 whatever the level extra says (20
		// here), once the receiver has run on the main looper.
		battery(20, BatteryManager.BATTERY_PLUGGED_USB);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1f, HWUtils.getBatteryChargeLevel(), 0f);

		// Inflates the photo editor layout to check that its views exist under their ids as
		// spelled, and that imgViewOrigin is a TouchImageView.
		View barber = LayoutInflater.from(a).inflate(R.layout.activity_barber, null);
		for (int id : new int[] { R.id.relativeLayout, R.id.view1, R.id.linearLayout1, R.id.cancenlButton, R.id.button2 }) {
			assertNotNull(barber.findViewById(id));
		}
		assertTrue(barber.findViewById(R.id.imgViewOrigin) instanceof TouchImageView);
	}

	// A failure inside super.onCreate (here a lifecycle callback of the application) shows the dialog
	@Test
	public void startUpFailureShowsErrorDialogAndStillReadsBattery() {
		// A dynamic proxy makes every lifecycle callback a no-op except onActivityCreated, which
		// throws during MainActivity's super.onCreate.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, args) -> {
					if (m.getName().equals("onActivityCreated")) {
						throw new IllegalStateException("start-up failure");
					}
					return null;
				}));
		// Only create runs, and the builder returns, so the exception is handled inside onCreate
		// rather than propagated.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unknown error", shadowOf(dialog).getTitle().toString());
		// No permission manager is built after the failure, yet the battery level from setUp is
		// still read.
		assertNull(a.getPermissionManager());
		assertEquals(0.45f, HWUtils.getBatteryChargeLevel(), 1e-6f);
	}

	@Test
	public void launchUrlComesFromLaunchAndNewIntents() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("valtavik://bonus?id=7"))).setup();
		// The data string of a VIEW intent becomes the launch URL as given.
		assertEquals("valtavik://bonus?id=7", HWUtils.getAppLaunchUrl());
		HWUtils.clearAppLaunchUrl();
		assertEquals("", HWUtils.getAppLaunchUrl());
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valtavik://table/5")));
		assertEquals("valtavik://table/5", HWUtils.getAppLaunchUrl());
		HWUtils.clearAppLaunchUrl();
		// A new intent without data sets no URL, so the cleared value stays empty.
		c.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("", HWUtils.getAppLaunchUrl());

		String url = "https://example.com/promo";
		// False until a handler for https is installed; with only that handler, a market: URL
		// stays false.
		assertFalse(HWUtils.canOpenUrl(url));
		installBrowser(app, "https");
		assertTrue(HWUtils.canOpenUrl(url));
		assertFalse(HWUtils.canOpenUrl("market://details?id=com.example"));
	}

	/** A browser app that opens links of the scheme. OfferWallTest uses it too. */
	public static void installBrowser(Application app, String scheme) {
		// A made-up activity with a VIEW filter for one scheme; CATEGORY_DEFAULT is needed for
		// implicit VIEW intents to resolve to it.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(browser, filter);
	}

	// The one-a-minute rule; HWUtils is instrumented so that its System.currentTimeMillis is Robolectric's clock
	@Test
	@Config(instrumentedPackages = "com.valtavik.utils")
	public void memoryWarningsReachTheGameAtMostOncePerMinute() throws Exception {
		// Resets the private static time of the last warning, so the first warning here is not
		// held back by one sent earlier.
		Field last = HWUtils.class.getDeclaredField("lastMemoryWarning");
		last.setAccessible(true);
		last.setLong(null, 0);
		// A fixed wall-clock time far from zero, so the gap since the reset time is far more than
		// a minute.
		SystemClock.setCurrentTimeMillis(1700000000000L);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.onLowMemory();
		assertEquals(Collections.singletonList(WARNING), UnityPlayer.messages);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		a.onLowMemory();
		// Trace: warning at 0 s, then calls at 30 s and exactly 60 s are held back, so the full
		// minute must be exceeded.
		assertEquals(1, UnityPlayer.messages.size());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
		a.onLowMemory();
		// By 119.001 s, a second warning has got through.
		assertEquals(Arrays.asList(WARNING, WARNING), UnityPlayer.messages);
	}
}
