package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	// The game schedules, the alarm fires the manifest receiver, which posts only when the game is behind.
	@Test
	public void scheduledAlarmPostsNotificationUnlessGameInFront() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		int id = HWUtils.scheduleNotification(3600, "Bonus", "Chips are waiting", "notification_icon");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(System.currentTimeMillis() + 3600000, alarm.getTriggerAtMs(), 1000);

		// Behind (no running task of ours): posted under the scheduled id, with its texts and icon.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(nm).getNotification(id);
		assertEquals("Bonus", shadowOf(n).getContentTitle());
		assertEquals("Chips are waiting", shadowOf(n).getContentText());
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()), n.icon);
		HWUtils.cancelNotification(id);
		assertNull(shadowOf(nm).getNotification(id));

		// In front: nothing is posted.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(Collections.singletonList(top));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
		am.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());

		// cancelNotification drops the pending alarm; without an icon name the app icon is used.
		int other = HWUtils.scheduleNotification(60, "t", "x");
		HWUtils.cancelNotification(HWUtils.scheduleNotification(60, "t", "y"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getApplicationInfo().icon, shadowOf(nm).getNotification(other).icon);
		// An icon name that names no drawable falls back to the app icon too.
		int unknown = HWUtils.scheduleNotification(60, "t", "z", "no_such_icon");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getApplicationInfo().icon, shadowOf(nm).getNotification(unknown).icon);
		HWUtils.cancelAllNotifications();
		assertEquals(0, shadowOf(nm).size());
	}
}
