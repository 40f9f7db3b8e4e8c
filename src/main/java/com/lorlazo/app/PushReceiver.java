/*
 * Handles push messages from the GCM listener. Registration goes ahead only when a blocking
 * session request returns a response without an error. Each incoming message's extras are read
 * into a title, text, url, uuid and an optional numeric id. A message with a uuid is reported back
 * through SessionApi, and then a notification is posted that opens MainActivity, carrying the url
 * as intent data when one is present.
 */
package com.lorlazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zenrirex.gcm.GcmListener;
import com.zenrirex.util.Logger;
import com.lorlazo.app.api.ApiModels;
import com.lorlazo.app.api.SessionApi;
import com.lorlazo.app1389.R;

public class PushReceiver implements GcmListener
{
    @Override
    public boolean shouldRegister(Context context, String appVersion, boolean updateRequest)
    {
        // Blocks the calling thread until the session request finishes; a null response counts as
        // a failure.
        ApiModels.ApiResponse response = SessionApi.getSession(context).executeSync();

		return response != null && !response.hasError();
    }

	@Override
	public String getSenderId(Context context)
	{
		return "YOUR_GCM_SENDER_ID";
	}

    @Override
    public void onMessageReceived(Context context, String appVersion, Bundle extras)
    {
		if (extras == null)
			return;

		Logger.debug("AppGcm", extras.toString());

		String title = extras.getString("title");
		String text = extras.getString("text");
		String url = extras.getString("url");
		String uuid = extras.getString("uuid");

		// 99 is used when "id" is absent or not an integer. The id is also the notify id and the
		// PendingIntent request code, so messages sharing the default id and the same url replace
		// one another's notification.
		int id = 99;

		if (extras.containsKey("id"))
		{
			try
			{
				//noinspection ConstantConditions
				String idStr = extras.getString("id");
				
				// A non-numeric string makes Integer.valueOf throw. The exception is swallowed and
				// the id stays 99, so "12" gives 12 but "abc" gives 99.
				if (idStr != null)
					id = Integer.valueOf(idStr);
			}
			catch (Exception e)
			{
			}
		}

		// The receipt is sent with a null callback, so its result is never checked, and the
		// notification is shown either way.
		if (uuid != null)
			SessionApi.markPushReceived(context, uuid, null).execute(null);

		showNotification(context, id, title, text, url, uuid);
    }

    private static void showNotification(Context context, int identifier, String title, String text, String url, String uuid)
    {
        final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mgr == null)
            return;

		// A missing title falls back to the app name and missing text to an empty string, so the
		// length check below never sees null.
		if (title == null)
			title = context.getString(R.string.app_name);

		if (text == null)
			text = "";

		PendingIntent pendingIntent;

		// Both branches build the same MainActivity intent; only a non-empty url is attached as
		// data. With FLAG_UPDATE_CURRENT and the id as request code, a later message with the same
		// id refreshes the extras of the pending intent still held by an earlier notification.
		if (!TextUtils.isEmpty(url))
		{
			Intent notificationIntent = new Intent(context, MainActivity.class);

			if (uuid != null)
				notificationIntent.putExtra("uuid", uuid);

			notificationIntent.setData(Uri.parse(url));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			pendingIntent = PendingIntent.getActivity(context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			Intent notificationIntent = new Intent(context, MainActivity.class);

			if (uuid != null)
				notificationIntent.putExtra("uuid", uuid);

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			pendingIntent = PendingIntent.getActivity(context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		String channelId = "push_notifications";

		// Channels exist only from Android O on. Creating one again with the same id is allowed,
		// so this runs on every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, "Push Notifications", NotificationManager.IMPORTANCE_HIGH);

			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setShowBadge(true);
			channel.enableLights(true);
			channel.enableVibration(false);

			mgr.createNotificationChannel(channel);
		}

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setSmallIcon(R.drawable.ic_info);
		else
			builder.setSmallIcon(R.mipmap.ic_launcher);

        builder.setContentTitle(title);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentText(text);

		// The ticker shows the text when it is shorter than 200 characters, otherwise the title.
		// For example, a 250-character text gives a title ticker.
		if (text.length() < 200)
			builder.setTicker(text);
		else
			builder.setTicker(title);

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

		builder.setDefaults(Notification.DEFAULT_ALL);

        // Notifications are keyed by the url as tag plus the identifier; a null url gives an
        // untagged notification.
        mgr.notify(url, identifier, builder.build());
    }
}
