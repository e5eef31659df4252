/*
 * Walks Tango's static API through the app's install states and matches the whole callback log
 * against a single regular expression. Before the package is installed, auth fails and
 * installTango opens the store page. After installPackage, auth, profile, friends and invites
 * succeed. After stop, getInstalled is false again and a friends call fails.
 */
package com.valtavik.tango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TangoTest {

	@Test
	public void signsInAndMessagesThroughInstalledTango() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The list is cleared after activity setup, so messages from startup do not appear in the
		// checked log.
		UnityPlayer.messages.clear();

		Tango.start();
		assertFalse(Tango.getInstalled());
		Tango.auth();
		Tango.installTango();
		// installTango only starts a view intent, and it adds no callback message to the expected
		// sequence.
		assertEquals("market://details?id=com.sgiggle.production", shadowOf(app).getNextStartedActivity().getDataString());

		PackageInfo tango = new PackageInfo();
		tango.packageName = "com.sgiggle.production";
		// Installing the package through the shadow package manager is all it takes for
		// getInstalled to become true.
		shadowOf(app.getPackageManager()).installPackage(tango);
		assertTrue(Tango.getInstalled());
		Tango.auth();
		Tango.getProfile();
		Tango.getFriends();
		Tango.inviteFriends(new String[]{"friend-1"}, "Casino", "Play with me", "Join", "casino://redeem");
		// An empty recipient array gives InvokeInviteFail(No recipients) instead of success.
		Tango.inviteFriends(new String[0], "Casino", "Play with me", "Join", "casino://redeem");
		Tango.stop();
		// stop resets the installed state even though the package is still installed, so the
		// following getFriends fails with "Not signed in".
		assertFalse(Tango.getInstalled());
		Tango.getFriends();

		String all = String.join("\n", UnityPlayer.messages);
		// The auth token must be 32 word characters and the account id 36 characters of word
		// characters or dashes. The rest of each line must match exactly, in this order.
		assertTrue(all, all.matches("TangoController.InvokeInitSuccess\\(\\)\n"
				+ "TangoController.InvokeAuthFail\\(Tango is not installed\\)\n"
				+ "TangoController.InvokeAuthSuccess\\(\\w{32}\\)\n"
				+ "TangoController.InvokeGetProfileSuccess\\(\\{\"AccountId\":\"[-\\w]{36}\"\\}\\)\n"
				+ "TangoController.InvokeGetFriendsSuccess\\(\\{\"Friends\":\\[\\]\\}\\)\n"
				+ "TangoController.InvokeInviteSuccess\\(\\)\n"
				+ "TangoController.InvokeInviteFail\\(No recipients\\)\n"
				+ "TangoController.InvokeGetFriendsFail\\(Not signed in to Tango\\)"));
	}
}
