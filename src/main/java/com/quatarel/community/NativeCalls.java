/*
 * Fetches incoming-call details and saves them in private preferences, then either hands them to
 * the open page or posts a ringing call-style notification with answer and decline actions. Stored
 * state holds one saved call (with expiresAt and a random nonce), a pending call id for the page,
 * and a suppressed id with a 45-second window. Notifications are tagged call:<id> with id 7, and
 * dismiss, clear and foreground find them by that pair. takeAction reports an answer only when the
 * intent's nonce matches the saved call; otherwise it falls back to the pending id as an incoming
 * call.
 */
package com.quatarel.community;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class NativeCalls {
  static final String CHANNEL = "incoming-calls-v1";
  static final String ANSWER = "quatarel.answer-call";
  static final String DECLINE = "quatarel.decline-call";
  /**
   * Lets dismiss finish the full-screen call screen when its callId matches.
   */
  static WeakReference<IncomingCallActivity> screen = new WeakReference<>(null);

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences("tb-incoming-call", Context.MODE_PRIVATE);
  }

  /**
   * Gives an empty string when there is no call object, or when the call has no id.
   */
  static String id(JSONObject data) {
    return data.optJSONObject("call") == null ? "" : data.optJSONObject("call").optString("id");
  }

  /**
   * Only one call is stored, so a newer call replaces an older one. A missing expiresAt reads as 0
   * and counts as expired, and unparseable stored text yields null.
   */
  static JSONObject saved(Context context, String callId) {
    try {
      JSONObject data = new JSONObject(store(context).getString("call", "{}"));
      return callId.equals(id(data)) && data.optLong("expiresAt") > System.currentTimeMillis() ? data : null;
    } catch (Exception error) {
      return null;
    }
  }

  static Uri sound(Context context) {
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.tb_call);
  }

  /**
   * From Android O on, sound and vibration come from this channel; its name and description follow
   * the language of the context's first locale.
   */
  static void channel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    NotificationChannel incomingCalls = new NotificationChannel(
      CHANNEL,
      "de".equals(language) ? "Eingehende Anrufe" : "Incoming calls",
      NotificationManager.IMPORTANCE_HIGH
    );
    incomingCalls.setDescription("de".equals(language) ? "Sprach- und Videoanrufe" : "Voice and video calls");
    incomingCalls.enableVibration(true);
    incomingCalls.setVibrationPattern(new long[] { 0, 400, 300, 400, 1800 });
    incomingCalls.setSound(sound(context), new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build());
    context.getSystemService(NotificationManager.class).createNotificationChannel(incomingCalls);
  }

  /**
   * The call id in the data URI makes each call's PendingIntent distinct, so request code 0 with
   * FLAG_UPDATE_CURRENT does not overwrite another call's extras. The nonce is checked later by
   * takeAction.
   */
  static Intent answerIntent(Context context, JSONObject data) {
    return new Intent(context, MainActivity.class)
      .setAction(ANSWER)
      .setData(Uri.parse("quatarel://answer/" + Uri.encode(id(data))))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("callId", id(data))
      .putExtra("callNonce", data.optString("nonce"));
  }

  static PendingIntent activity(Context context, Intent intent) {
    return PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Marks the id suppressed for 45 s. For example, after a dismissal at time t, a non-answer
   * loadAndShow at t+30 s returns early, while one at t+50 s goes ahead. Only one suppressed id is
   * kept.
   */
  static synchronized void dismiss(Context context, String callId) {
    context.getSystemService(NotificationManager.class).cancel("call:" + callId, 7);
    store(context).edit()
      .putString("suppressed", callId)
      .putLong("suppressedUntil", System.currentTimeMillis() + 45_000)
      .apply();
    IncomingCallActivity activity = screen.get();
    if (activity != null && callId.equals(activity.callId)) activity.runOnUiThread(activity::finish);
  }

  /**
   * Dismisses every call notification, then wipes all stored keys, including the suppression that
   * dismiss just wrote.
   */
  static void clear(Context context) {
    for (StatusBarNotification notification : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (notification.getId() == 7
        && notification.getTag() != null
        && notification.getTag().startsWith("call:")
      ) {
        dismiss(context, notification.getTag().substring(5));
      }
    }
    store(context).edit().clear().apply();
  }

  /**
   * Turns each showing call notification into the pending call if its saved data is still valid,
   * then dismisses it. Each write replaces the last, so only the last valid one stays pending.
   */
  static synchronized void foreground(Context context) {
    for (StatusBarNotification notification : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (notification.getId() != 7
        || notification.getTag() == null
        || !notification.getTag().startsWith("call:")
      ) {
        continue;
      }
      String callId = notification.getTag().substring(5);
      JSONObject call = saved(context, callId);
      if (call != null) store(context).edit().putString("pending", callId).apply();
      dismiss(context, callId);
    }
  }

  static synchronized JSONObject takeAction(Activity activity) {
    SharedPreferences prefs = store(activity);
    Intent intent = activity.getIntent();
    // Only an answer intent can name a call directly; any other launch goes straight to the
    // pending fallback.
    String requested = ANSWER.equals(intent.getAction()) ? intent.getStringExtra("callId") : null;
    JSONObject call = requested == null ? null : saved(activity, requested);
    // The nonce must be non-empty and equal to the one saved when the notification was posted.
    boolean verified = call != null
      && !call.optString("nonce").isEmpty()
      && call.optString("nonce").equals(intent.getStringExtra("callNonce"));
    // Removing the extras keeps the same intent, read again later, from reporting another answer.
    intent.removeExtra("callId");
    intent.removeExtra("callNonce");
    if (!verified) {
      String pending = prefs.getString("pending", null);
      call = pending == null ? null : saved(activity, pending);
    }
    // The pending slot is consumed on every call, whether or not it was used.
    prefs.edit().remove("pending").apply();
    // An empty object means there is no call to show.
    if (call == null) return new JSONObject();
    try {
      return new JSONObject()
        .put("id", id(call))
        .put("recipient", call.optString("recipient"))
        .put("action", verified ? "answer" : "incoming");
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  static void loadAndShow(Context context, String callId, String expectedRecipient, boolean explicitAnswer) {
    // Ids must be 1 to 100 letters, digits or hyphens, so they fit into paths, URIs and tags.
    if (callId == null || !callId.matches("[a-zA-Z0-9-]{1,100}")) return;
    try {
      // This early check avoids the network request. It is repeated under the lock because dismiss
      // may run while the request is in flight.
      if (!explicitAnswer && callId.equals(store(context).getString("suppressed", ""))
        && store(context).getLong("suppressedUntil", 0) > System.currentTimeMillis()
      ) {
        return;
      }
      JSONObject data = RichNotifications.request("/api/calls/" + Uri.encode(callId) + "/incoming", null);
      // A response for a different recipient than expected is dropped.
      if (expectedRecipient != null && !expectedRecipient.equals(data.optString("recipient"))) return;
      synchronized (NativeCalls.class) {
        if (data.optLong("expiresAt") <= System.currentTimeMillis()) return;
        if (!explicitAnswer && callId.equals(store(context).getString("suppressed", ""))
          && store(context).getLong("suppressedUntil", 0) > System.currentTimeMillis()
        ) {
          return;
        }
        JSONObject saved = saved(context, callId);
        // A re-fetch of the same call keeps its nonce, so already posted answer and decline
        // intents stay valid; a new call gets a random UUID.
        data.put("nonce", saved == null ? UUID.randomUUID().toString() : saved.optString("nonce"));
        store(context).edit().putString("call", data.toString()).apply();
        // With the app in front, the page takes the call through the pending slot and no
        // notification is posted.
        if (MainActivity.isForeground) {
          store(context).edit().putString("pending", callId).apply();
          MainActivity.notifyCallAction();
          return;
        }
        // A call that is already showing is not posted again and does not start ringing again.
        for (StatusBarNotification notification : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
          if (("call:" + callId).equals(notification.getTag())) return;
        }
        String language = data.optString("language");
        boolean german = "de".equals(language);
        // This locale context gives the channel and notification builder names in the call's
        // language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(german ? Locale.GERMAN : Locale.ENGLISH);
        Context wanted = context.createConfigurationContext(configuration);
        channel(wanted);

        JSONObject call = data.getJSONObject("call");
        boolean video = call.optBoolean("video");
        String title = call.optBoolean("group") ? call.optString("title") : data.getJSONObject("from").optString("name", "Talk Biblical");
        // Decline goes to a broadcast receiver; the data URI keeps each call's PendingIntent
        // separate, and the nonce is checked in decline.
        Intent declineIntent = new Intent(context, IncomingCallAction.class)
          .setAction(DECLINE)
          .setData(Uri.parse("quatarel://decline/" + callId))
          .putExtra("callId", callId)
          .putExtra("nonce", data.optString("nonce"));
        PendingIntent decline = PendingIntent.getBroadcast(
          context, 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent answer = activity(context, answerIntent(context, data));
        Intent screenIntent = new Intent(context, IncomingCallActivity.class)
          .setData(Uri.parse("quatarel://incoming/" + callId))
          .putExtra("callId", callId);
        PendingIntent full = activity(context, screenIntent);
        // The timeout is the time left until expiry: an expiresAt 30 s ahead removes the
        // notification after about 30000 ms.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(wanted, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(title)
          .setContentText(german ? (video ? "Eingehender Videoanruf" : "Eingehender Sprachanruf") : (video ? "Incoming video call" : "Incoming voice call"))
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setStyle(NotificationCompat.CallStyle.forIncomingCall(
            new Person.Builder().setName(title).setImportant(true).build(), decline, answer
          ).setIsVideo(video))
          .setContentIntent(full)
          .setTimeoutAfter(data.getLong("expiresAt") - System.currentTimeMillis());
        // Before Android O there are no channels, so sound and vibration are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          notification.setSound(sound(context), AudioManager.STREAM_RING).setVibrate(new long[] { 0, 400, 300, 400, 1800 });
        }
        // Below Android 14 the full-screen intent is always added; from 14 on it is added only
        // when the permission is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.getSystemService(NotificationManager.class).canUseFullScreenIntent()) {
          notification.setFullScreenIntent(full, true);
        }
        Notification delivered = notification.build();
        // Insistent makes the sound repeat until the notification is cancelled or opened.
        delivered.flags |= Notification.FLAG_INSISTENT;
        context.getSystemService(NotificationManager.class).notify(
          "call:" + callId,
          7,
          delivered
        );
      }
    } catch (Exception error) {
      // Any failure, such as a network error or a missing call or from object, is only logged and
      // leaves no notification.
      Log.w("QuataRel", "Incoming call is unavailable");
    }
  }

  /**
   * The notification is dismissed in every case. The server is told only when a saved call exists
   * and its nonce matches.
   */
  static void decline(Context context, String callId, String nonce) {
    JSONObject call = saved(context, callId);
    dismiss(context, callId);
    if (call == null || !call.optString("nonce").equals(nonce)) return;
    try {
      // getString throws if notificationId is missing; that error and request failures are
      // ignored.
      RichNotifications.request(
        "/api/notification-actions/" + Uri.encode(call.getString("notificationId")),
        new JSONObject().put("action", "decline")
      );
    } catch (Exception ignored) {
      // The incoming-call interface has already been dismissed above.
    }
  }

}
