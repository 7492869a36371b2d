// Stand-in for Firebase Cloud Messaging's notification builder
// (com.google.firebase:firebase-messaging): picks the channel and builds the plain notice that
// the push plugin posts for a message with a notification part.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public final class CommonNotificationBuilder {
  static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

  private CommonNotificationBuilder() {}

  public static String getOrCreateChannel(Context context, String channelId, Bundle metadata) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (channelId != null && manager.getNotificationChannel(channelId) != null) return channelId;
    String fallback = metadata.getString("com.google.firebase.messaging.default_notification_channel_id");
    if (fallback != null && manager.getNotificationChannel(fallback) != null) return fallback;
    manager.createNotificationChannel(new NotificationChannel(FALLBACK_CHANNEL, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
    return FALLBACK_CHANNEL;
  }

  public static DisplayNotificationInfo createNotificationInfo(
      Context context, Context appContext, NotificationParams params, String channelId, Bundle metadata) {
    int icon = metadata.getInt("com.google.firebase.messaging.default_notification_icon", appContext.getApplicationInfo().icon);
    // This stub sets only the icon, title, body and auto-cancel; FCM's own builder also attaches a
    // content intent that opens the app when the notice is tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(icon == 0 ? android.R.drawable.sym_def_app_icon : icon)
        .setContentTitle(params.getString("title"))
        .setContentText(params.getString("body"))
        .setAutoCancel(true);
    return new DisplayNotificationInfo(builder, "FCM-Notification:" + System.currentTimeMillis(), 0);
  }

  public static class DisplayNotificationInfo {
    public final NotificationCompat.Builder notificationBuilder;
    public final String tag;
    public final int id;

    DisplayNotificationInfo(NotificationCompat.Builder notificationBuilder, String tag, int id) {
      this.notificationBuilder = notificationBuilder;
      this.tag = tag;
      this.id = id;
    }
  }
}
