package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class SmsProviderTest {

	// J17: with telephony the composer is the default SMS app's ACTION_SEND with the text; a
	// recipient URI longer than 10 characters is added with the type kept, a bare "smsto:" is not. Without telephony
	// nothing is started.
	@Test
	public void composerOpensDefaultSmsApp() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		ShadowActivity game = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		SmsProvider sms = new SmsProvider();

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(sms.isSMSComposerAvailable());
		sms.showSMSComposer("smsto:+15551234567", "Join my table");
		assertNull(game.getNextStartedActivity());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertTrue(sms.isSMSComposerAvailable());
		sms.showSMSComposer("smsto:", "Join my table");
		Intent composer = game.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, composer.getAction());
		assertEquals("text/plain", composer.getType());
		assertEquals("Join my table", composer.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.example.sms", composer.getPackage());
		assertNull(composer.getData());

		sms.showSMSComposer("smsto:+15551234567", "Join my table");
		composer = game.getNextStartedActivity();
		assertEquals("smsto:+15551234567", composer.getDataString());
		assertEquals("text/plain", composer.getType());
		assertEquals("Join my table", composer.getStringExtra(Intent.EXTRA_TEXT));
	}
}
