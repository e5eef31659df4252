/*
 * Checks SmsProvider's composer against a fake default SMS app on Robolectric. The fake app has
 * two activities, one filtered by SMS and MMS schemes and one by plain-text sharing. Toggling the
 * telephony feature shows the composer both unavailable and available. The intents the game starts
 * are then resolved against the shadow package manager to see which activity each one reaches.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class SmsProviderTest {

	// With telephony the composer is the default SMS app's ACTION_SEND with the text; a
	// recipient URI longer than 10 characters is set as the data, which drops the type and so
	// reaches the app's sms/smsto filter; a bare "smsto:" keeps text/plain and reaches its share
	// filter. Without telephony nothing is started.
	@Test
	public void composerOpensDefaultSmsApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		ShadowActivity game = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The composer targets whatever package is set here as the default SMS app.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		ComponentName compose = new ComponentName("com.example.sms", "com.example.sms.Compose");
		ComponentName share = new ComponentName("com.example.sms", "com.example.sms.Share");
		// This filter declares schemes but no MIME type, so only intents with data and without a
		// type match it.
		IntentFilter schemes = new IntentFilter();
		for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SENDTO, Intent.ACTION_VIEW})
			schemes.addAction(action);
		for (String scheme : new String[] {"sms", "smsto", "mms", "mmsto"})
			schemes.addDataScheme(scheme);
		schemes.addCategory(Intent.CATEGORY_DEFAULT);
		// This filter takes only text/plain with no data.
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		text.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(compose);
		packages.addIntentFilterForActivity(compose, schemes);
		packages.addActivityIfNotPresent(share);
		packages.addIntentFilterForActivity(share, text);
		// With activity checking on, startActivity throws if the intent resolves to nothing, so a
		// started composer is known to reach a real filter.
		shadowOf(app).checkActivities(true);
		SmsProvider sms = new SmsProvider();

		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(sms.isSMSComposerAvailable());
		sms.showSMSComposer("smsto:+15551234567", "Join my table");
		// Without telephony, showSMSComposer starts nothing, even with a valid recipient.
		assertNull(game.getNextStartedActivity());

		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertTrue(sms.isSMSComposerAvailable());
		// "smsto:" is 6 characters, not more than 10, so no data is set and the text/plain type
		// stays.
		sms.showSMSComposer("smsto:", "Join my table");
		Intent composer = game.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, composer.getAction());
		assertEquals("text/plain", composer.getType());
		assertEquals("Join my table", composer.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.example.sms", composer.getPackage());
		assertNull(composer.getData());
		assertEquals(share, composer.resolveActivity(app.getPackageManager()));

		// This recipient URI is 18 characters, over the limit of 10, so it becomes the data and
		// the intent resolves to the scheme filter.
		sms.showSMSComposer("smsto:+15551234567", "Join my table");
		composer = game.getNextStartedActivity();
		assertNotNull(composer);
		assertEquals("smsto:+15551234567", composer.getDataString());
		assertEquals(compose, composer.resolveActivity(app.getPackageManager()));
		assertEquals("Join my table", composer.getStringExtra(Intent.EXTRA_TEXT));
	}
}
