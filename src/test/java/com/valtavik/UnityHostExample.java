/*
 * Sets up a fake device, then drives the game's Java entry points in order. The device has a
 * battery broadcast, a bound store billing service, an image picker and a package signature. After
 * start-up the test reads the device id and language, saves a login, schedules a notification,
 * registers for messaging, sets up billing and picks a photo. Calls that answer asynchronously are
 * followed by await. await pumps the main looper until UnityPlayer.messages holds a message with
 * the expected prefix. At the end every collected message is printed; nothing is asserted.
 */
package com.valtavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;
import com.valtavik.imageSelector.PhotoChooser;
import com.valtavik.service.BillingManager;
import com.valtavik.service.GCMManager;
import com.valtavik.service.GcmTest;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.UDID;
import com.valtavik.utils.UDIDTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Plays the device and the Unity engine: starts the game, calls it as a script does, prints what the game receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playTheGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A sticky battery intent with no extras, posted before MainActivity starts so the game's
		// start-up battery read finds one.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// Play services and the Play Store, signed with Google's certificate as play-services-basement knows it.
		GcmTest.installPlayServices(app);
		// Robolectric answers a bindService with this intent by handing over the binder of the
		// test's StoreBillingService, registered under the store's package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreBillingService.class.getName()),
				Robolectric.setupService(StoreBillingService.class).onBind(null));
		// An activity that accepts GET_CONTENT for images with the DEFAULT category, so
		// choosePhoto has a picker to launch.
		ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
		IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		pick.addDataType("image/*");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, pick);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};

		// Device-id set-up goes through the test helper that runs it off the main thread.
		UDIDTest.initializeOffMain(game);
		System.out.println("UDID.getGoogleAID() = " + UDID.getGoogleAID() + ", isLATEnabled() = " + UDID.isLATEnabled());
		System.out.println("HWUtils.getLanguage() = " + HWUtils.getLanguage());
		HWUtils.setLastLoginInfo("token-42", "facebook");
		System.out.println("HWUtils.getLastLoginToken(...) = " + HWUtils.getLastLoginToken(new String[]{
				"com.valtavik.providers.pokerist", "com.valtavik.providers.blackjack", "com.valtavik.providers.roulettist"}));
		System.out.println("HWUtils.scheduleNotification(3600, ...) = "
				+ HWUtils.scheduleNotification(3600, "Daily bonus", "Your free chips are waiting"));
		// Registers with a sender id; its answer arrives later as a GoogleCloudMessagingManager.
		// message, awaited after billing.
		GCMManager.register("123456789012");
		BillingManager billing = new BillingManager();
		billing.initialize();
		// Waits for billing set-up to report before products are requested.
		await("Payment.");
		billing.requestProducts(1, new String[]{"chips_small", "chips_medium", "chips_large"});
		await("Payment.OnRequestProducts");
		await("GoogleCloudMessagingManager.");

		PhotoChooser.choosePhoto("avatar", 0, 0, false, "casino");
		// Starts the chooser activity from the intent choosePhoto asked the game to launch.
		Activity chooser = Robolectric.buildActivity(PhotoChooser.class, shadowOf(game).getNextStartedActivity()).setup().get();
		IntentForResult request = shadowOf(chooser).getNextStartedActivityForResult();
		Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The picked Uri is backed by a 64x64 JPEG in the fake content resolver, so the chooser
		// can read it once the picker returns RESULT_OK.
		shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));

		// Printed without further waiting, so only messages already sent by now appear.
		for (String message : UnityPlayer.messages)
			System.out.println("Unity received " + message);
	}

	/**
	 * Gives up silently after 500 rounds of 10 ms, about five seconds, and the run then carries on
	 * without the message.
	 */
	private static void await(String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// Each round runs what is queued on the paused main looper, checks the messages, then
			// sleeps to give background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : UnityPlayer.messages)
				if (message.startsWith(prefix))
					return;
			Thread.sleep(10);
		}
	}
}
