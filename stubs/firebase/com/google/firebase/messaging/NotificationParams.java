// Stand-in for Firebase Cloud Messaging's notification parameters
// (com.google.firebase:firebase-messaging): the gcm.notification.* keys of a message.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
  private final Bundle bundle;

  public NotificationParams(Bundle bundle) {
    this.bundle = bundle;
  }

  String getString(String key) {
    return bundle.getString("gcm.notification." + key);
  }

  public String getNotificationChannelId() {
    return getString("android_channel_id");
  }
}
