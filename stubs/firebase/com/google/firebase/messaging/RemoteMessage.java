// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): the
// data is every extra of the delivered intent except the push service's own "google." and "gcm."
// keys; a notification part exists when the message carries gcm.notification.* keys.
package com.google.firebase.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Unlike Firebase, from, message_type and collapse_key stay in the data.
      if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.")) data.put(key, value.toString());
    }
    return data;
  }

  public String getMessageId() {
    return bundle.getString("google.message_id");
  }

  public Notification getNotification() {
    for (String key : bundle.keySet()) {
      if (key.startsWith("gcm.notification.")) return new Notification(bundle);
    }
    return null;
  }

  public Intent toIntent() {
    return new Intent().putExtras(bundle);
  }

  public static class Notification {
    private final Bundle bundle;

    Notification(Bundle bundle) {
      this.bundle = bundle;
    }

    public String getTitle() {
      return bundle.getString("gcm.notification.title");
    }

    public String getBody() {
      return bundle.getString("gcm.notification.body");
    }

    public String getClickAction() {
      return bundle.getString("gcm.notification.click_action");
    }

    public Uri getLink() {
      String link = bundle.getString("gcm.notification.link");
      return link == null ? null : Uri.parse(link);
    }
  }
}
