// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no
// registry here serves. There is no push service to register with, so token calls fail plainly.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /** Nothing to start or stop: no push service is reachable. */
  public void setAutoInitEnabled(boolean enabled) {}

  public Task<String> getToken() {
    return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: no push service is reachable"));
  }

  public Task<Void> deleteToken() {
    return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: no push service is reachable"));
  }
}
