// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging): an
// intent with the MESSAGING_EVENT action reaches onMessageReceived on a worker thread, as a
// RemoteMessage made of the intent's extras; the service then stops itself for that start.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || !MESSAGING_EVENT.equals(intent.getAction())) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
    new Thread(() -> {
      try {
        onMessageReceived(new RemoteMessage(extras));
      } finally {
        stopSelf(startId);
      }
    }, "firebase-messaging").start();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
