/*
 * Tests how HWUtils shares the latest login between casino apps through content providers.
 * OtherApp is a provider whose single row comes from a static map keyed by authority, and other()
 * registers it under a given authority. The first test checks that the manifest resolves all OWN
 * authorities and that the newest login wins across them. The second traces
 * getCursorToLastAppProvider's rules for choosing between two-column and three-column rows.
 */
package com.valtavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedLoginTest {
	/**
	 * These nine authorities must each resolve through the package manager, and they are the ones
	 * HWUtils is asked to search.
	 */
	private static final String[] OWN = { "com.valtavik.providers.blackjack", "com.valtavik.providers.manchesterpokerist",
			"com.valtavik.providers.manchesterroulettist", "com.valtavik.providers.pokerist", "com.valtavik.providers.pokerist_ok",
			"com.valtavik.providers.roulettist", "com.valtavik.providers.tangoblackjack", "com.valtavik.providers.tangopokerist",
			"com.valtavik.providers.tangoroulettist" };

	/** Another casino app's provider: one row, 2 columns (token, type) or 3 (token, type, date). */
	public static class OtherApp extends ContentProvider {
		/**
		 * Rows are static so the test can fill them before Robolectric creates the provider. setUp
		 * clears them before each test.
		 */
		static final Map<String, Object[]> rows = new HashMap<String, Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only authorities that were given a row through other() can be queried; any other
			// authority leaves row null.
			Object[] row = rows.get(uri.getAuthority());
			// A two-element row gets token and type columns, and any other length also gets the
			// date column.
			MatrixCursor c = new MatrixCursor(row.length == 2 ? new String[] { "token", "type" } : new String[] { "token", "type", "date" });
			c.addRow(row);
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void other(String authority, Object... row) {
		OtherApp.rows.put(authority, row);
		// create(authority) registers this provider instance under that authority, so a query on
		// it reaches the row stored above.
		Robolectric.buildContentProvider(OtherApp.class).create(authority);
	}

	@Before
	public void setUp() {
		OtherApp.rows.clear();
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	// The manifest registers the nine providers
	@Test
	@Config(instrumentedPackages = "com.valtavik.utils")
	public void lastLoginGoesThroughTheNineProvidersAndTheNewestWins() {
		for (String authority : OWN) {
			assertNotNull(authority, RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(authority, 0));
		}
		// The list puts an authority with no provider first, the own nine in the middle and the
		// test provider last, so the missing one must be skipped rather than end the search.
		String[] all = new String[OWN.length + 2];
		System.arraycopy(OWN, 0, all, 1, OWN.length);
		all[0] = "com.example.casino.missing";
		all[OWN.length + 1] = "com.example.casino.other";
		// No provider holds a login yet, so the token is null.
		assertNull(HWUtils.getLastLoginToken(all));

		// The fixed clock stamps the own login. The other app's row is dated 5000 ms later, so its
		// token and type win.
		SystemClock.setCurrentTimeMillis(1700000000000L);
		HWUtils.setLastLoginInfo("own-token", "facebook");
		other("com.example.casino.other", "other-token", "google", 1700000005000L);
		assertEquals("other-token", HWUtils.getLastLoginToken(all));
		assertEquals("google", HWUtils.getLastLoginType(all));

		// The new own login is stamped 9000 ms after the start, which is later than the other
		// row's date, so it replaces the other app as newest.
		SystemClock.setCurrentTimeMillis(1700000009000L);
		HWUtils.setLastLoginInfo("new-token", "guest");
		assertEquals("new-token", HWUtils.getLastLoginToken(all));
		assertEquals("guest", HWUtils.getLastLoginType(all));
	}

	// Rule: the first provider with a row is kept; a 3-column one replaces a 2-column one; among 3-column ones the later date wins
	@Test
	public void providerChoiceAmongTwoAndThreeColumnRows() {
		other("a.two", "A", "fb");
		other("b.two", "B", "fb");
		other("c.three", "C", "gp", 100L);
		other("d.three", "D", "gp", 250L);
		// In each row the last element is the expected token and the rest are authorities in
		// search order. {a.two, b.two} gives A because a later two-column row does not replace an
		// earlier one. {a.two, c.three} and {c.three, a.two} both give C because three columns
		// beat two. c.three and d.three give D in either order because 250 is later than 100.
		String[][] cases = { { "a.two", "b.two", "A" }, { "a.two", "c.three", "C" }, { "c.three", "a.two", "C" },
				{ "c.three", "d.three", "D" }, { "d.three", "c.three", "D" }, { "a.two", "c.three", "d.three", "D" } };
		for (String[] c : cases) {
			String[] authorities = new String[c.length - 1];
			System.arraycopy(c, 0, authorities, 0, authorities.length);
			// Column 0 is the token in both row shapes.
			assertEquals(c[c.length - 1], HWUtils.getCursorToLastAppProvider(authorities).getString(0));
		}
	}
}
