/*
 * Sends alarm broadcasts to AlarmReceiver and inspects what Robolectric's NotificationManager
 * holds afterwards. The tests expect the id extra to become the notification id, the message its
 * text, and a tap to open CustomNativeActivity with the deep link. From API 23 on, later alarms
 * are expected to stack into one summary notification.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.calranor.redlynx.pixtel.premium.trialsfrontier.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The alarm's local notification, which opens the game at its deep link. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);

	@Test
	public void alarmPostsANotificationThatOpensTheGameAtTheDeepLink()
	{
		alarm("Ride again!", "7", "trials://track/7");
		alarm("New track", "8", "trials://track/8");
		// A non-numeric id is expected to post nothing, which is why three alarms give two
		// notifications.
		alarm("No id", "eight", "trials://track/9");

		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(2, posted.size());
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals(AlarmReceiver.CHANNEL_ID, notification.getChannelId());
		assertEquals("Ride again!", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, CustomNativeActivity.class), opens.getComponent());
		assertEquals("trials://track/7", opens.getStringExtra("deep_link"));
	}

	@Test
	public void onAndroid6ASecondAlarmStacksIntoOneNotification()
	{
		// Forces SDK_INT to 23 by reflection, so the receiver takes its API 23 path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		alarm("Ride again!", "7", "trials://track/7");
		alarm("New track", "8", "trials://track/8");

		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// The stacked notification has id 0, with a summary counting the alarms and one line per
		// message in arrival order.
		Notification stacked = shadowOf(manager).getNotification(0);
		assertEquals("2 new activities", stacked.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("Ride again!", lines[0].toString());
		assertEquals("New track", lines[1].toString());
	}

	@Test
	public void beforeAndroid6EachAlarmHasItsOwnNotification()
	{
		// At 22 each alarm keeps its own id, so id 8 holds the second message.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		alarm("Ride again!", "7", "trials://track/7");
		alarm("New track", "8", "trials://track/8");

		assertEquals("New track", shadowOf(manager).getNotification(8).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, shadowOf(manager).getAllNotifications().size());
	}

	private void alarm(String message, String id, String deepLink)
	{
		Intent intent = new Intent(app, AlarmReceiver.class)
				.putExtra("alarm_message", message)
				.putExtra("alarm_sound", "notify")
				.putExtra("deep_link", deepLink)
				.putExtra("ID", id);
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
