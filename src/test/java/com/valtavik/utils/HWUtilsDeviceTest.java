/*
 * Checks HWUtils device queries against Robolectric's shadowed system services and against the
 * host's /proc and /sys files. setUp sends a sticky battery broadcast at level 50 of scale 100 and
 * starts MainActivity. HWUtils calls that take no Context, such as getSharedPreferences and
 * copyToClipboard, act on that activity's app. firstLine reads reference values from the same
 * files HWUtils reads, so the expected CPU and RAM values follow the machine running the tests.
 */
package com.valtavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HWUtilsDeviceTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the first line whose lowercased form starts with prefix. It returns null if the file
	 * is missing or no line matches, and an empty prefix returns the first line.
	 */
	private static String firstLine(String path, String prefix) throws Exception {
		File f = new File(path);
		// A missing file yields null, and the callers then expect HWUtils' built-in default
		// instead of a parsed value.
		if (!f.exists()) {
			return null;
		}
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			for (String line; (line = r.readLine()) != null;) {
				// Only the line is lowercased, so prefix must already be lowercase to match, as
				// "bogomips" is.
				if (line.toLowerCase().startsWith(prefix)) {
					return line;
				}
			}
		}
		return null;
	}

	// Memory as the activity manager and /proc/meminfo report it
	@Test
	public void memoryStateComesFromTheSystem() throws Exception {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		info.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(123456789L, HWUtils.getAvailableMemory());
		assertTrue(HWUtils.isLowMemory());
		// The first line of /proc/meminfo is MemTotal in kB. Removing every non-digit and
		// multiplying by 1024 gives bytes, so "MemTotal: 16384 kB" gives 16384 × 1024 = 16777216.
		String memTotal = firstLine("/proc/meminfo", "");
		assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")) * 1024, HWUtils.readTotalRam());
	}

	@Test
	public void deviceInfoForTheGame() throws Exception {
		PackageManager pm = activity.getPackageManager();
		assertFalse(HWUtils.isSystemApp());
		// Setting FLAG_UPDATED_SYSTEM_APP on its own turns isSystemApp from false to true.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		assertTrue(HWUtils.isSystemApp());
		assertEquals(1, HWUtils.getBundleVersionCode());

		assertFalse(HWUtils.isGooglePlayInstalled());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(pm).installPackage(store);
		assertTrue(HWUtils.isGooglePlayInstalled());
		String apps = HWUtils.getInstalledApps();
		// Wrapping both sides in commas matches whole entries of the comma-joined list, so a
		// longer package name that merely contains the store's name does not count.
		assertTrue(apps, ("," + apps + ",").contains(",com.android.vending,"));
		assertTrue(apps, ("," + apps + ",").contains("," + activity.getPackageName() + ","));
		assertFalse(apps.endsWith(","));

		String bogo = firstLine("/proc/cpuinfo", "bogomips");
		// Without a bogomips line HWUtils must return 5000; otherwise it must return the number
		// after the colon. The zero delta demands an exact match.
		assertEquals(bogo == null ? 5000f : Float.parseFloat(bogo.split(":")[1].trim()), HWUtils.getBogoMips(), 0f);
		String freq = firstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "");
		// When the max-frequency file is absent the expected value is 1500000, otherwise it is the
		// file's trimmed number.
		assertEquals(freq == null ? 1500000L : Long.parseLong(freq.trim()), HWUtils.getMaxCpuFreq());
		assertEquals("en", HWUtils.getLanguage());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		// Only a top task whose activity belongs to this app counts. Another package's activity,
		// an empty task list and a null context all give false.
		assertTrue(HWUtils.isAppInForeground(activity));
		task.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		assertFalse(HWUtils.isAppInForeground(activity));
		shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		assertFalse(HWUtils.isAppInForeground(activity));
		assertFalse(HWUtils.isAppInForeground(null));

		// commit writes synchronously, so reading through the activity's own preferences right
		// away sees the value 7.
		HWUtils.getSharedPreferences("game.settings").edit().putInt("volume", 7).commit();
		assertEquals(7, activity.getSharedPreferences("game.settings", Context.MODE_PRIVATE).getInt("volume", 0));
	}

	// Rule: language codes as the game's resources name them
	@Test
	public void languageMapsLegacyAndChineseCodes() {
		// Each row is language, country and expected code. The legacy codes iw, in and nb map to
		// he, id and no. Chinese with TW or CN gets an -r region suffix, while other Chinese
		// regions and other languages keep the bare language.
		String[][] cases = { { "iw", "IL", "he" }, { "in", "ID", "id" }, { "nb", "NO", "no" }, { "zh", "TW", "zh-rTW" },
				{ "zh", "CN", "zh-rCN" }, { "zh", "HK", "zh" }, { "de", "AT", "de" } };
		// The default locale is process-wide, so it is restored in finally even if an assertion
		// fails.
		Locale saved = Locale.getDefault();
		try {
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0], c[1]));
				assertEquals(Arrays.toString(c), c[2], HWUtils.getLanguage());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void linkDialogHasTappableLinksAndClipboardGetsText() {
		final int[] clicks = { 0 };
		// The HTML anchor must become a single URLSpan that keeps its href.
		HWUtils.showLinkifyDialog("Rules", "Read the <a href=\"https://example.com/rules\">rules</a>", "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clicks[0]++;
					}
				});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// A LinkMovementMethod is what makes the spans respond to taps instead of being inert
		// text.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = message.getUrls();
		assertEquals(1, links.length);
		assertEquals("https://example.com/rules", links[0].getURL());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's listener runs from a message on the main looper, so the looper is idled
		// before the click count is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, clicks[0]);

		HWUtils.copyToClipboard("PROMO-2024");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is read back through the activity's ClipboardManager to show that
		// copyToClipboard put the plain text in the primary clip.
		assertEquals("PROMO-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
