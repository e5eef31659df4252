/*
 * Checks that GoogleAnalyticsManager turns screens and events into Google Analytics hits once
 * initialized in debug mode. Debug mode only logs each hit under "GAv4", so the test reads the
 * hits back from ShadowLog.
 */
package com.valtavik.service;

import static org.junit.Assert.*;

import android.content.Intent;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsManagerTest {

	// After init in debug (dry run), each screen and event becomes a hit Google Analytics logs.
	@Test
	public void screensAndEventsBecomeHits() throws Exception {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		Robolectric.buildActivity(MainActivity.class).setup();
		GoogleAnalyticsManager.trackScreen("Splash"); // before init: dropped
		GoogleAnalyticsManager.init("UA-12345-6", true);
		GoogleAnalyticsManager.trackScreen("Lobby");
		GoogleAnalyticsManager.sendEvent("Slots", "Spin", "Big", 5);

		List<String> hits = new ArrayList<String>();
		// Hits are logged off the test thread, so the log is polled every 20 ms for up to 10
		// seconds; the list is rebuilt on each pass so earlier passes are not counted twice.
		for (long end = System.currentTimeMillis() + 10000; hits.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			hits.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				if (item.msg.contains("Would have sent hit:"))
					hits.add(item.msg);
			}
		}
		assertEquals(2, hits.size());
		// The screen name, hit type and tracking id must appear in this order within the logged
		// hit.
		assertTrue(hits.get(0), hits.get(0).matches(".* cd=Lobby, .*t=screenview, tid=UA-12345-6,.*"));
		assertTrue(hits.get(1), hits.get(1).matches(".* ea=Spin, ec=Slots, el=Big, ev=5, .*t=event, tid=UA-12345-6,.*"));
	}
}
