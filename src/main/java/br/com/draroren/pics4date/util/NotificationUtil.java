/*
 * Posts a push message as a notification under the app's name, and a tap opens the app. Every
 * message uses the same id, so a new message replaces the one still shown instead of stacking
 * beside it.
 */
package br.com.draroren.pics4date.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.com.draroren.pics4date.R;

/**
 * Status-bar notifications for push messages.
 */
public class NotificationUtil
{

	private static final String CHANNEL_ID = "pics4date";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Shows the message; a tap opens the launcher activity and removes the notification.
	 */
	public static void generateNotification(Context context, String message)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// FLAG_IMMUTABLE is required from Android 12 on. Request code 0 with FLAG_UPDATE_CURRENT
		// makes every call reuse one PendingIntent rather than add another.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// Channels exist from Android 8 on. Creating a channel that already exists with the same
		// values changes nothing, so doing it for each message has no cumulative effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
