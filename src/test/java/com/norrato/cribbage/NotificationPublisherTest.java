/*
 * Checks the reminder alarm path: setting up the home screen schedules an alarm, and firing that
 * alarm posts notification 1001. That notification's content intent opens HomeActivity, a stored
 * counter reads 2, and a new alarm with request code 1002 is scheduled.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void reminderAlarmPostsANotificationThatOpensTheHomeScreen() throws Exception {
		CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
		// Setting up the home screen is what schedules the alarm read next.
		Robolectric.buildActivity(HomeActivity.class).setup();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Emptying the shadow's alarm list means the alarm checked at the end can only be one
		// scheduled by firing this one.
		shadowOf(alarms).getScheduledAlarms().clear();

		alarm.operation.send();
		// Delivery of the sent PendingIntent runs on the main looper, so nothing is posted until
		// it idles.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getNotification(1001);
		assertNotNull(posted);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("RESUME_GAME_NOTIFICATION_SUBMITTED", 0));
		assertEquals(1002, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getRequestCode());
	}
}
