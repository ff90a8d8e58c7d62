/*
 * Turns an alarm broadcast into a status-bar notification whose tap opens CustomNativeActivity
 * with the broadcast's deep link. onReceive reads the message, sound name, deep link and numeric
 * ID from the extras and wraps the activity intent in a pending intent whose request code is that
 * ID. It then picks one of three builders by platform level. Android O and later go through a
 * notification channel; Android M alone stacks the new message onto the active ones under one
 * fixed notification ID; other levels post a plain notification. The sound always comes from a raw
 * resource named by the alarm_sound extra.
 */
package com.calranor.redlynx.trialsgo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calranor.redlynx.pixtel.premium.trialsfrontier.R;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String CHANNEL_ID = "tf-channelId-01";
	public static final String GROUP_KEY = "Trials";
	/**
	 * Message count shown in the stacked summary. It is static, so it outlives single receiver
	 * instances, and it restarts at 1 when no notifications are active.
	 */
	private static int PushCount = 1;
	private Context m_context;
	/**
	 * Set in each onReceive before any builder runs, because buildStackedNotification reads the
	 * active notifications through it.
	 */
	private NotificationManager mManager;

	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		Log.d("Notification", "----onReceive");
		this.m_context = context;
		Bundle bundle = intent.getExtras();
		String alarmMessage = bundle.getString("alarm_message");
		String alarmSound = bundle.getString("alarm_sound");
		String deepLink = bundle.getString("deep_link");
		// The ID extra is parsed as an int for the pending intent's request code, and also for the
		// notification ID except on the API 23 path.
		String id = bundle.getString("ID");
		this.mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent resultPending = null;
		Intent resultIntent = new Intent(context, CustomNativeActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("deep_link", deepLink);
		try {
			// FLAG_UPDATE_CURRENT lets a pending intent with the same ID take this deep link. If
			// parsing fails, resultPending stays null and nothing is shown.
			resultPending = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (resultPending != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification newNotification = buildNotificationChannel(context, resultPending, "Trials Frontier", alarmMessage, R.drawable.ic_stat_notify, alarmSound);
				// The defaults are vibrate and lights, leaving sound out so the custom sound is kept.
				newNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				newNotification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				NotificationManagerCompat.from(context).notify(Integer.parseInt(id), newNotification);
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				Notification notification = buildStackedNotification(context, resultPending, "Trials Frontier", alarmMessage, R.drawable.ic_stat_notify, alarmSound);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				// The fixed ID 0 makes each stacked notification replace the previous one, which
				// is why buildStackedNotification copies the earlier text into the new one.
				NotificationManagerCompat.from(context).notify(0, notification);
			} else {
				Notification notification = buildNormalNotification(context, resultPending, "Trials Frontier", alarmMessage, R.drawable.ic_stat_notify, alarmSound);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				NotificationManagerCompat.from(context).notify(Integer.parseInt(id), notification);
			}
		}
	}

	private Notification buildNormalNotification(Context context, PendingIntent pendingIntent, String notificaionTitle, String notificationText, int resID, String alarmSound) {
		// Uses the channel-less compat builder, which is reached only below Android O.
		return new NotificationCompat.Builder(context).setContentTitle(notificaionTitle).setContentText(notificationText).setContentIntent(pendingIntent).setSound(Uri.parse("android.resource://com.calranor.redlynx.pixtel.premium.trialsfrontier/raw/" + alarmSound)).setSmallIcon(resID).build();
	}

	/**
	 * Worked example: with nothing active, PushCount becomes 1 and a plain notification is built.
	 * A second message "B" while "A" is shown yields lines A, B and "2 new activities". A third
	 * message "C" reads A and B back from the previous inbox lines and yields A, B, C with "3 new
	 * activities".
	 */
	private Notification buildStackedNotification(Context context, PendingIntent intent, String contentTitle, String contentText, int resID, String alarmSound) {
		ArrayList<StatusBarNotification> notifications = new ArrayList<>();
		for (StatusBarNotification n : this.mManager.getActiveNotifications()) {
			notifications.add(n);
		}
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		if (notifications.size() > 0) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (StatusBarNotification activeNotification : notifications) {
				// An earlier stacked notification carries its messages as text lines; a plain one
				// has only its single text, which serves as the fallback.
				CharSequence[] textLines = activeNotification.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
				if (textLines == null || textLines.length <= 0) {
					String text = (String) activeNotification.getNotification().extras.get(Notification.EXTRA_TEXT);
					if (text != null) {
						inboxStyle.addLine(text);
					}
				} else {
					for (CharSequence line : textLines) {
						if (!TextUtils.isEmpty(line)) {
							inboxStyle.addLine(line.toString());
						}
					}
				}
			}
			// The incoming message is appended after the carried-over lines, so the newest message
			// is last.
			inboxStyle.addLine(contentText);
			PushCount++;
			inboxStyle.setSummaryText(String.format("%d new activities", PushCount));
			notification.setStyle(inboxStyle);
			notification.setGroup(GROUP_KEY);
			notification.setGroupSummary(true);
		} else {
			// With nothing active, counting restarts, so the next stacked summary reads 2.
			PushCount = 1;
		}
		notification.setContentTitle(contentTitle);
		notification.setContentText(contentText);
		notification.setContentIntent(intent);
		notification.setSound(Uri.parse("android.resource://com.calranor.redlynx.pixtel.premium.trialsfrontier/raw/" + alarmSound));
		notification.setSmallIcon(resID);
		return notification.build();
	}

	/**
	 * Registers the channel on every call, so it exists before the builder refers to CHANNEL_ID.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private Notification buildNotificationChannel(Context context, PendingIntent resultPending, String contentTitle, String contentText, int resID, String alarmSound) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Re-creating an existing channel id changes only its name and description; importance,
		// lights and vibration keep their first values.
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Trials Frontier", NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription("Trials Frontier");
		mChannel.enableLights(true);
		mChannel.enableVibration(true);
		// The values alternate wait and vibrate durations in milliseconds, starting with a wait.
		mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
		manager.createNotificationChannel(mChannel);
		Notification.Builder notification = new Notification.Builder(context, CHANNEL_ID);
		notification.setContentTitle(contentTitle);
		notification.setContentText(contentText);
		notification.setContentIntent(resultPending);
		notification.setSound(Uri.parse("android.resource://com.calranor.redlynx.pixtel.premium.trialsfrontier/raw/" + alarmSound));
		notification.setSmallIcon(resID);
		notification.setChannelId(CHANNEL_ID);
		notification.setAutoCancel(true);
		return notification.build();
	}
}
