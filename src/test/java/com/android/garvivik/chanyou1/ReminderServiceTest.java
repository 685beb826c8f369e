/*
 * Tests the PushActivity reminder service by moving the main looper to chosen local times in
 * January 1970 with idleTo and checking the notifications that are posted. Warm reminders come at
 * set hours and are held back while hjsgwelcom.appIsRunning is 1. Absence reminders count from the
 * launch that hjsgwelcom records, and the service stops itself after the fourth one. Calls to
 * idleTo must move forward in time, and cancelAll between checks makes each size check count only
 * new notifications.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.android.hjsanguo.hjsgwelcom;
import com.garvivik.push.PushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

/** The reminder service, driven through Robolectric's clock (which starts at 1970-01-01). */
public class ReminderServiceTest extends AppTestCase {

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void warmRemindersAtListedHoursOncePerHourWhileTheGameIsNotRunning() throws Exception {
		// The service is created at day 2, 08:00, so its schedule begins there.
		idleTo(2, 8, 0);
		Robolectric.buildService(PushActivity.class).create();
		// Nothing is posted by 08:59, and the 9 o'clock warm reminder is there at 09:01.
		idleTo(2, 8, 59);
		assertEquals(0, shadowOf(nm).size());
		idleTo(2, 9, 1);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.push_text_Warmtitle), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.push_text_Warmcontent), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon_push, n.icon);
		// Tapping the reminder opens hjsgwelcom.
		assertEquals(hjsgwelcom.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		nm.cancelAll();
		// No further warm reminder comes between 09:01 and 11:59.
		idleTo(2, 11, 59);
		assertEquals(0, shadowOf(nm).size());
		// With appIsRunning set to 1 by reflection, no reminder is posted up to 12:59.
		setStatic("com.android.hjsanguo.hjsgwelcom", "appIsRunning", 1);
		idleTo(2, 12, 59);
		assertEquals(0, shadowOf(nm).size());
		setStatic("com.android.hjsanguo.hjsgwelcom", "appIsRunning", 0);
		// After appIsRunning is set back to 0, exactly one notification is present at 18:01.
		idleTo(2, 18, 1);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void absenceRemindersFromThreeDaysAfterLaunchAt1230StopAfterTheFourth() throws Exception {
		// The launch happens at day 2, 10:00, which is where the absence count starts.
		idleTo(2, 10, 0);
		// the launcher saves the login time and starts the service (the game screen is not built: not running)
		hjsgwelcom welcome = Robolectric.buildActivity(hjsgwelcom.class).setup().get();
		// The launcher starts the service, and the service is built from that same intent.
		Intent started = shadowOf(welcome).getNextStartedService();
		assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
		PushActivity push = Robolectric.buildService(PushActivity.class, started).create().get();
		String warm = app.getString(R.string.push_text_Warmtitle);
		String absent = app.getString(R.string.push_text_Daylogintitle);
		// Each day a warm reminder is showing by 12:29. At 12:31 on day 4, two days after launch,
		// it is still the warm one; on days 5 to 8 it is replaced by the absence title, which
		// makes four absence reminders.
		for (int day = 4; day <= 8; day++) {
			idleTo(day, 12, 29);
			assertEquals(warm, title());
			idleTo(day, 12, 31);
			assertEquals(day == 4 ? warm : absent, title());
			nm.cancelAll();
			idleTo(day, 13, 0);
			assertEquals(0, shadowOf(nm).size());
		}
		// After the fourth absence reminder the service is still running.
		assertFalse(shadowOf(push).isStoppedBySelf());
		idleTo(9, 11, 0);
		nm.cancelAll();
		// By day 10 at 12:31 nothing at all has been posted since day 9, 11:00, and the service
		// has stopped itself.
		idleTo(10, 12, 31);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(shadowOf(push).isStoppedBySelf());
	}

	/**
	 * Reads the title of the first notification; there must be at least one.
	 */
	private String title() {
		return shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Runs the main looper until the given local time of January 1970. */
	private static void idleTo(int day, int hour, int minute) {
		// The calendar uses the default time zone, and clear zeroes the seconds and milliseconds.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1970, Calendar.JANUARY, day, hour, minute);
		// Idles for the gap between the target time and now. For example, going from day 2 08:00
		// to 08:59 idles 3,540,000 ms. This relies on uptimeMillis matching the wall clock under
		// Robolectric.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(c.getTimeInMillis() - SystemClock.uptimeMillis()));
	}
}
