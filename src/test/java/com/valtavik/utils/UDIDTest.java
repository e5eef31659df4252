/*
 * Tests how UDID collects device identifiers and how HashGenerator builds digests. setUp starts
 * MainActivity, grants READ_PHONE_STATE and gives the package a signature, since UDID.initialize
 * reads signatures. device() sets the serial property, ANDROID_ID and telephony id in one step.
 * initializeOffMain runs initialize on its own thread while pumping the main looper, and results
 * are read back through UDID's static getters after each initialize.
 */
package com.valtavik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.valtavik.activities.MainActivity;
import com.valtavik.service.GcmTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UDIDTest {
	private static final String IMEI = "356938035643809";
	private MainActivity activity;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// an installed app is signed
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("3082010a") };
	}

	private void device(String serial, String androidId, String imei) {
		// The serial comes from the ro.serialno system property, so it is overridden there rather
		// than in Build.
		ShadowSystemProperties.override("ro.serialno", serial);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	@Test
	public void initializeReadsTheDeviceIds() throws Exception {
		device("R58M12ABCDE", "5f2c0546b191cbf4", IMEI);
		// The MAC address is set with colons, and getMacAddr returns it with the colons removed
		// and the letters in lowercase.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		initializeOffMain(activity);
		assertEquals("R58M12ABCDE", UDID.getSerial());
		assertEquals("5f2c0546b191cbf4", UDID.getAndroidId());
		// Because the serial is usable, the device id is a 32-digit hex digest of it, the first
		// step of the fallback order.
		assertEquals("ea85690026baadb2a5be35a46237cc6e", UDID.getDeviceId());
		assertEquals(IMEI, UDID.getTelephonyId());
		// This digest of the telephony id comes back as the device id at 749 when neither the
		// serial nor ANDROID_ID is used.
		assertEquals("af2d48f2495881aed1737bb21017f9b6", UDID.getTelephonyIdHash());
		assertEquals("aabbccddeeff", UDID.getMacAddr());
		// Without Play services there is no advertising id, and limit-ad-tracking reads false.
		assertNull(UDID.getGoogleAID());
		assertFalse(UDID.isGoogleAIDAvailable());
		assertFalse(UDID.isLATEnabled());
		String uuid = UDID.getUUID();
		assertTrue(uuid, uuid.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));

		// Once Play services are installed, a second initialize picks up AdvertisingIdService's
		// id. The UUID stays the same across calls.
		GcmTest.installPlayServices(activity.getApplication());
		initializeOffMain(activity);
		assertEquals(uuid, UDID.getUUID());
		assertEquals(AdvertisingIdService.id(activity), UDID.getGoogleAID());
		assertTrue(UDID.isGoogleAIDAvailable());
		assertFalse(UDID.isLATEnabled());
	}

	/** As the game calls it: the advertising-id lookup refuses the main thread. UnityHostExample uses it too. */
	public static void initializeOffMain(Context context) throws InterruptedException {
		// initialize runs off the main thread. Each pass waits at most 10 ms and then idles the
		// main looper, so anything the worker posts there runs, and the loop ends when the worker
		// finishes.
		Thread game = new Thread(() -> UDID.initialize(context));
		game.start();
		while (game.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			game.join(10);
		}
	}

	// Rule: device id falls back serial -> ANDROID_ID -> telephony id (each hashed) -> UUID (plain); none without READ_PHONE_STATE
	@Test
	public void deviceIdFallbackOrder() {
		// Each device() call replaces all three ids before initialize, so every case sees only its
		// own values.
		device("0123", "5f2c0546b191cbf4", IMEI);
		UDID.initialize(activity);
		assertEquals("572d784428ad0ee6fb1c94f6959f4cad", UDID.getDeviceId());
		// The result equals the telephony id's digest, so both the "unknown" serial and this
		// ANDROID_ID are passed over.
		device("unknown", "9774d56d682e549c", IMEI);
		UDID.initialize(activity);
		assertEquals("af2d48f2495881aed1737bb21017f9b6", UDID.getDeviceId());
		// With an empty serial and no other ids, the device id is the plain UUID, and the
		// telephony hash is the empty string rather than null.
		device("", null, null);
		UDID.initialize(activity);
		assertEquals(UDID.getUUID(), UDID.getDeviceId());
		assertEquals("", UDID.getTelephonyIdHash());

		// Without READ_PHONE_STATE, both the device id and the telephony id are null even though
		// the serial is valid. The hash is still the empty string.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		device("R58M12ABCDE", "5f2c0546b191cbf4", IMEI);
		UDID.initialize(activity);
		assertNull(UDID.getDeviceId());
		assertNull(UDID.getTelephonyId());
		assertEquals("", UDID.getTelephonyIdHash());
	}

	// Rule: lowercase hex digests, no sign extension, hex round trip, unknown algorithm gives null
	@Test
	public void hashGeneratorDigestsAndHex() {
		// The string form and the byte form of "abc" give the same lowercase MD5 digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashGenerator.makeMD5Hash("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashGenerator.makeMD5Hash(new byte[] { 'a', 'b', 'c' }));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashGenerator.makeSHA1Hash("abc"));
		// The bytes 0xF0 and 0x8A would sign-extend as Java bytes, and 0x00 needs a leading zero.
		// asHex gives "f0", "8a" and "00", which shows neither happens.
		byte[] bytes = { 0x3F, (byte) 0xF0, 0x00, (byte) 0x8A };
		assertEquals("3ff0008a", HashGenerator.asHex(bytes));
		assertArrayEquals(bytes, HashGenerator.fromHex("3ff0008a"));
		// fromHex takes upper- or lowercase digits and gives back the same bytes.
		assertArrayEquals(bytes, HashGenerator.fromHex("3FF0008A"));
		// An unknown algorithm name yields null instead of an exception.
		assertNull(HashGenerator.makeHash(bytes, "NO-SUCH-DIGEST"));
	}
}
