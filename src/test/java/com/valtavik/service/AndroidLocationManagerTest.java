/*
 * Drives the AndroidLocationManager singleton through one full lifecycle on Robolectric. start()
 * first asks the game activity for coarse location and holds status 1 until a fix arrives, then
 * reports status 2 with that fix's coordinates. stop() drops the fix, resets status to 0 and
 * removes its location listener. A later start() with the permission already granted registers at
 * once, and a refused request ends in status 3.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationManagerTest {

	// Start asks for coarse location through the game's PermissionManager, then follows the fixes.
	@Test
	public void startAsksPermissionThenReportsFixes() {
		Application app = RuntimeEnvironment.getApplication();
		// A sticky ACTION_BATTERY_CHANGED is sent before the activity is built, so any receiver
		// registered for it gets an intent back at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The manager is a shared singleton, so the later stop() calls are what keep its state
		// from leaking between the three scenarios.
		AndroidLocationManager locations = AndroidLocationManager.getInstance();

		locations.start();
		assertEquals(1, locations.getStatus()); // Initializing
		PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The permission is granted on the shadow before the result is delivered, so the manager's
		// own permission check agrees with the result; status stays 1 because no fix has arrived
		// yet.
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, locations.getStatus());
		assertFalse(locations.hasLocation());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(59.437);
		fix.setLongitude(24.7536);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The simulated fix is only dispatched to the listener once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, locations.getStatus()); // Running
		assertTrue(locations.hasLocation());
		assertEquals(59.437, locations.getLatitude(), 1e-9);
		assertEquals(24.7536, locations.getLongitude(), 1e-9);

		locations.stop();
		assertEquals(0, locations.getStatus());
		// stop() clears the last fix, so the coordinate getters read 0 again.
		assertFalse(locations.hasLocation());
		assertEquals(0d, locations.getLatitude(), 0);
		assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());

		// Granted beforehand: goes on at once, without asking again.
		locations.start();
		// The same request object still being the last one proves start() did not ask again.
		assertSame(asked, shadowOf(game).getLastRequestedPermission());
		assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
		locations.stop();

		// Refused: Failed.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		locations.start();
		asked = shadowOf(game).getLastRequestedPermission();
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(3, locations.getStatus());
		locations.stop();
	}
}
