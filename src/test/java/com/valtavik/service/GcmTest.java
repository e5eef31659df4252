/*
 * Tests push registration and delivery through GCMManager and CasionGcmListenerService on
 * Robolectric, plus the service's payload helpers. Each test clears UnityPlayer.messages, runs
 * AsyncTasks inline and builds MainActivity. The controller is kept so a notification tap can
 * later be replayed into the running activity. deliver() checks that the manifest routes the push
 * to the listener service, then starts that service with the push. Registration succeeds only
 * after installPlayServices has put the signed packages and the advertising-id binding in place.
 * The background helper is probed with one-pixel-high PNGs whose widths tell which URI was picked.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * Holds the PNG files for payloadRules; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder files = new TemporaryFolder();
	private Application app;
	private ActivityController<MainActivity> main;

	@Before
	public void start() {
		UnityPlayer.messages.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	// Play services and the Play Store as GooglePlayServicesUtil accepts them: signed with the
	// certificate play-services-basement holds, version 8487000 or later; Play services answers
	// advertising-id binds with its stand-in service. The examples use it too.
	public static void installPlayServices(Application app) throws Exception {
		// Reads the first entry of a static array held by a library class through reflection; its
		// getBytes result becomes the Signature both packages are given.
		Field certs = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
		certs.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 8487000;
			info.signatures = new Signature[] {google};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
				new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()),
				Robolectric.setupService(AdvertisingIdService.class).onBind(null));
	}

	private static String last() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	private void deliver(Bundle data) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(data);
		// Asserts the manifest resolves the RECEIVE intent to the listener service; the service is
		// then created and started by hand with the push as its start intent.
		assertEquals(CasionGcmListenerService.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
		Robolectric.buildService(CasionGcmListenerService.class, push).create().startCommand(0, 1);
	}

	// Registration needs Play services; a push goes to the game in front, or becomes the custom
	// notification whose tap hands the payload to checkForNotification once.
	@Test
	public void registerAndReceivePushes() throws Exception {
		GCMManager.register("4711");
		// Registration reports back through the main looper, so it must be idled before the
		// message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GoogleCloudMessagingManager.InvokeRegisterFail(There is no google play services.)", last());
		installPlayServices(app);
		GCMManager.register("4711");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(last(), last().matches("GoogleCloudMessagingManager\\.InvokeRegisterSuccess\\(\\w+\\)"));

		Bundle data = new Bundle();
		data.putString("from", "4711");
		data.putString("title", "Jackpot");
		data.putString("subtitle", "Spin now");
		// A task list topped by MainActivity makes the service treat the game as being in front.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		tasks.setTasks(Collections.singletonList(top));
		deliver(data);
		String sent = last(), call = "GoogleCloudMessagingManager.InvokeNotification(";
		assertTrue(sent.startsWith(call));
		JSONObject inFront = new JSONObject(sent.substring(call.length(), sent.length() - 1));
		assertEquals("Jackpot", inFront.getString("title"));
		assertEquals(2, inFront.length()); // "from" is not part of the data
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push forwarded to the game posts no notification.
		assertEquals(0, shadowOf(nm).size());

		// With no running tasks the game counts as in the background, so the push becomes a
		// notification instead.
		tasks.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		deliver(data);
		// The last message is unchanged, so this delivery sent nothing to the game.
		assertEquals(sent, last());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Jackpot", shadowOf(n).getContentTitle());
		assertEquals("Spin now", shadowOf(n).getContentText());
		assertNotNull(n.contentView);
		assertNotNull(n.bigContentView);

		// The notification's PendingIntent wraps the launch intent; the shadow returns it so the
		// tap can be replayed.
		Intent launch = shadowOf(n.contentIntent).getSavedIntent();
		main.pause().newIntent(launch).resume(); // the game runs behind; the tap brings it back
		String[] pending = GCMManager.checkForNotification();
		assertEquals(1, pending.length);
		assertEquals("Spin now", new JSONObject(pending[0]).getString("subtitle"));
		// The payload is handed out once; a second check finds nothing.
		assertEquals(0, GCMManager.checkForNotification().length);
	}

	/**
	 * The width alone marks which of the three images getBackground chose; the file URI string is
	 * what the service is given.
	 */
	private String png(int width) throws Exception {
		File f = files.newFile();
		ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_ARGB), "png", f);
		return f.toURI().toString();
	}

	private int background(CasionGcmListenerService gcm, String l, String m, String h) {
		android.graphics.Bitmap b = gcm.getBackground(app, l, m, h);
		// A null bitmap reads as width 0.
		return b == null ? 0 : b.getWidth();
	}

	// getFirstNotNull scans down from the start; getColor falls back on anything unparseable;
	// getBackground starts at l, m or h by density and retries from h; jsonize gives "{}" on failure.
	@Test
	public void payloadRules() throws Exception {
		CasionGcmListenerService gcm = Robolectric.buildService(CasionGcmListenerService.class).create().get();
		// Scanning down from index 2 passes null and "", so empty strings count as absent too.
		assertEquals("a", gcm.getFirstNotNull(new String[] {"a", "", null}, 2));
		assertNull(gcm.getFirstNotNull(new String[] {null, "b"}, 0));
		// A start index past the end gives null rather than throwing.
		assertNull(gcm.getFirstNotNull(new String[] {"a", "b"}, 2));

		assertEquals(Color.RED, gcm.getColor("#FF0000", Color.BLACK));
		// Colour names are accepted as well as hex codes; anything else, null included, returns
		// the given default.
		assertEquals(Color.BLUE, gcm.getColor("blue", Color.BLACK));
		assertEquals(Color.WHITE, gcm.getColor("bogus", Color.WHITE));
		assertEquals(Color.WHITE, gcm.getColor(null, Color.WHITE));

		String l = png(1), m = png(2), h = png(3);
		RuntimeEnvironment.setQualifiers("mdpi");
		assertEquals(2, background(gcm, l, m, h));
		// At mdpi an empty m falls down to l (width 1) before h is tried.
		assertEquals(1, background(gcm, l, "", h));
		assertEquals(3, background(gcm, "", "", h));
		// With all three empty, no bitmap is returned.
		assertEquals(0, background(gcm, "", "", ""));
		RuntimeEnvironment.setQualifiers("hdpi");
		assertEquals(3, background(gcm, l, m, h));
		RuntimeEnvironment.setQualifiers("ldpi");
		assertEquals(1, background(gcm, l, m, h));
		// At ldpi an empty l retries from h, giving width 3 rather than m's 2.
		assertEquals(3, background(gcm, "", m, h));

		Bundle data = new Bundle();
		data.putString("title", "Hi");
		data.putInt("count", 3);
		JSONObject json = new JSONObject(gcm.jsonize(data));
		assertEquals("Hi", json.getString("title"));
		// Non-string values keep their type: count comes back as the number 3.
		assertEquals(3, json.getInt("count"));
		assertEquals("{}", gcm.jsonize(null));
	}
}
