// Stand-in for Play services' Tasks API (com.google.android.gms:play-services-tasks), which no
// registry here serves: a task that is already complete when it is handed out.
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception exception;

  private Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  static <T> Task<T> failed(Exception exception) {
    return new Task<>(null, exception);
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public T getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    // Runs at once, unlike Play services' main-thread callback.
    listener.onComplete(this);
    return this;
  }
}
