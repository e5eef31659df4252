/*
 * Checks that Log writes nothing until it is enabled, and that startSystemLogging copies the
 * system log into a file. Reflection forces the private enabled flag off, so a d call produces no
 * "Unity" entry. After enable, logging starts into a temporary file, which is polled because it
 * fills in the background.
 */
package com.valtavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SystemLogTest {
	// Nothing is logged before enable; the system log is copied from "logcat -v time" into the file
	@Test
	public void enabledLogAndSystemLogFile() throws Exception {
		// Writing the static field through reflection makes the disabled state hold no matter what
		// earlier code did.
		Field enabled = Log.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		enabled.setBoolean(null, false);
		Log.d("hidden");
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		Log.enable();

		File file = File.createTempFile("system", ".log");
		file.deleteOnExit();
		Log.startSystemLogging(file.getPath());
		// Index 0 is the start message, which shows the earlier d call left nothing under this
		// tag.
		assertEquals("[Native] Start system log to " + file.getPath(), ShadowLog.getLogsForTag("Unity").get(0).msg);
		String text = "";
		// Polling up to 100 times at 50 ms gives the copy about five seconds to write the logcat
		// command line.
		for (int i = 0; i < 100 && !text.contains("logcat -v time"); i++) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(text, text.startsWith("--------- beginning of main\n"));
		assertTrue(text, text.contains("logcat -v time"));
	}
}
