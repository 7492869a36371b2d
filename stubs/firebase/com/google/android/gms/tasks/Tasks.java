// Stand-in for Play services' Tasks API (com.google.android.gms:play-services-tasks).
package com.google.android.gms.tasks;

public final class Tasks {
  private Tasks() {}

  public static <T> Task<T> forException(Exception exception) {
    return Task.failed(exception);
  }
}
