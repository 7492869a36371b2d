/*
 * Builds and posts Android notifications for community events (messages, comments, reactions,
 * friend requests, follows) from a JSON payload. show picks a channel through builder, gets a
 * fetched or drawn avatar, adds a messaging or big-text style and action buttons, then swaps the
 * visible layout for custom RemoteViews while saving the messaging data in an extra bundle.
 * Network reads go through connection, which accepts only /api/ paths on ORIGIN and needs a
 * tb_session cookie from the WebView cookie store, with read capping each response size. Each
 * notification is posted with its target as tag and id 1, so a later one for the same target,
 * including one from failure, replaces it.
 */
package com.quatarel.community;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class RichNotifications {
  /**
   * Read once when the class loads, from a JVM system property, with the built-in URL as the
   * fallback.
   */
  private static final String ORIGIN = System.getProperty("quatarel.origin", "https://app.community.example");

  /**
   * Every request needs the signed-in WebView session. A missing tb_session cookie throws before
   * any traffic is sent, and so does a path outside /api/.
   */
  private static HttpURLConnection connection(String endpoint) throws Exception {
    if (!endpoint.startsWith("/api/")) throw new IOException("Invalid endpoint");
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + endpoint).openConnection();
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(6000);
    // With redirects off, a 3xx comes back as a non-200 code, which request and photo treat as a
    // failure.
    connection.setInstanceFollowRedirects(false);
    String cookie = CookieManager.getInstance().getCookie(ORIGIN + "/api");
    if (cookie == null || !cookie.contains("tb_session="))
      throw new IOException("Sign in required");
    connection.setRequestProperty("Cookie", cookie);
    return connection;
  }

  /**
   * A null body leaves the default GET, and any other body is sent as a JSON POST. Only 200 and
   * 201 count as success, the reply is parsed from at most 64 KiB, and the connection is closed in
   * finally on every path.
   */
  static JSONObject request(String endpoint, JSONObject body) throws Exception {
    HttpURLConnection connection = connection(endpoint);
    try {
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      // The first getResponseCode call sends the request, and the second returns the same stored
      // code.
      if (connection.getResponseCode() != 200 && connection.getResponseCode() != 201)
        throw new IOException("Request failed");
      try (InputStream input = connection.getInputStream()) {
        return new JSONObject(new String(read(input, 64 * 1024), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The size check runs before each write, so the result never grows past maximum. With 65536,
   * sixteen full 4096-byte reads fit exactly, and one more byte throws.
   */
  private static byte[] read(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = input.read(buffer)) != -1) {
      if (output.size() + count > maximum) throw new IOException("Response too large");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * On API 26 and later, creates the three channels that builder chooses from. Creating a channel
   * whose id already exists does not reset it, so this is called before every post. Older versions
   * ignore the channel id.
   */
  public static void channels(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      String[][] values = {
        {"messages", "Messages"},
        {"comments", "Posts and comments"},
        {"requests", "Friend and group requests"}
      };
      for (String[] value : values)
        manager.createNotificationChannel(
            new NotificationChannel(value[0], value[1], NotificationManager.IMPORTANCE_DEFAULT));
    }
  }

  /**
   * Returns null on an empty avatar id, a non-200 reply, undecodable bytes or any exception, such
   * as no sign-in. The caller then falls back to a drawn initial.
   */
  static Bitmap photo(String avatar) {
    if (avatar.isEmpty()) return null;
    try {
      // Encoding the id also encodes any slash, so it stays one path segment under /api/media/.
      HttpURLConnection connection = connection("/api/media/" + Uri.encode(avatar));
      try {
        if (connection.getResponseCode() != 200) return null;
        byte[] bytes;
        try (InputStream input = connection.getInputStream()) {
          bytes = read(input, 2 * 1024 * 1024);
        }
        // Decode downsampled, then crop a centered square scaled to 320x320.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only fills in outWidth and outHeight, without allocating pixels, so the sample
        // size can be picked before the real decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size keeps the shorter side, and so the square crop, at 320 or more. For
        // example, 1280x960 gives 960 / 320 = 3 (which the decoder may round down to 2). Images
        // under 640 on their shorter side give 0 or 1, and the max keeps the value at least 1.
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / 320);
        Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (original == null) return null;
        int side = Math.min(original.getWidth(), original.getHeight());
        // The crop is centered on the longer axis. For 640x480 the side is 480, so x = 80 and y =
        // 0; the square is then scaled down to 320x320.
        int x = (original.getWidth() - side) / 2;
        int y = (original.getHeight() - side) / 2;
        return Bitmap.createScaledBitmap(
            Bitmap.createBitmap(original, x, y, side, side), 320, 320, true);
      } finally {
        connection.disconnect();
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The fallback is 320x320, the same size photo returns, so roundedAvatar and the layouts get
   * equal-sized images either way.
   */
  private static Bitmap avatar(JSONObject data) {
    Bitmap photo = photo(data.optString("avatar"));
    if (photo != null) return photo;
    Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(221, 241, 227));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(45, 112, 79));
    paint.setTextSize(150);
    paint.setTextAlign(Paint.Align.CENTER);
    String name = data.optString("sender", "T");
    // Taking the first code point keeps an emoji or other surrogate pair whole. A present but
    // empty sender falls back to T, as a missing one does through optString.
    String initial = name.isEmpty() ? "T" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    // ascent is negative and descent positive, so subtracting their mean centers the glyph box on
    // 160. For ascent -140 and descent 36, the baseline is 160 + 52 = 212.
    canvas.drawText(
        initial, 160, 160 - ((paint.ascent() + paint.descent()) / 2), paint);
    return bitmap;
  }

  /**
   * Both PendingIntent helpers use request code 0, so the encoded target in the data URI is what
   * keeps two targets' intents apart. Extras don't count in that matching, and FLAG_UPDATE_CURRENT
   * overwrites them. CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already on top
   * instead of starting another one.
   */
  private static Intent openIntent(Context context, JSONObject data) {
    Intent intent =
        new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(
                Uri.parse("quatarel://notification/" + Uri.encode(data.optString("target"))));
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(
        "google.message_id", data.optString("notificationId"));
    intent.putExtra("target", data.optString("target"));
    return intent;
  }

  private static PendingIntent open(Context context, JSONObject data) {
    return PendingIntent.getActivity(
        context,
        0,
        openIntent(context, data),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The URI holds both the notificationId and the action name, so each button of each notification
   * gets its own broadcast. The whole payload goes to RichNotificationAction as a JSON string
   * extra.
   */
  private static NotificationCompat.Action action(
      Context context, JSONObject data, String name, String label, boolean remoteInput) {
    Intent intent =
        new Intent(context, RichNotificationAction.class)
            .setAction(name)
            .setData(
                Uri.parse(
                    "quatarel://action/"
                        + Uri.encode(data.optString("notificationId"))
                        + "/"
                        + name))
            .putExtra("data", data.toString());
    // Inline replies need a mutable intent so the system can add the typed text.
    int flags =
        (remoteInput ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
            | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, flags);
    NotificationCompat.Action.Builder builder =
        new NotificationCompat.Action.Builder(0, label, pending);
    // The typed text arrives under the key reply. Generated replies let the system offer suggested
    // answers.
    if (remoteInput) {
      builder
          .addRemoteInput(new RemoteInput.Builder("reply").setLabel(label).build())
          .setAllowGeneratedReplies(true)
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
    }
    // On API 31 and later, every button except reply needs the device unlocked before it fires.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !remoteInput) builder.setAuthenticationRequired(true);
    return builder.build();
  }

  /**
   * message maps to messages and friend to requests. Any other kind, including empty, goes to
   * comments. Private visibility shows only a redacted version on a secure lock screen.
   */
  private static NotificationCompat.Builder builder(Context context, JSONObject data) {
    channels(context);
    String kind = data.optString("kind");
    String channel =
        kind.equals("message") ? "messages" : kind.equals("friend") ? "requests" : "comments";
    return new NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(Color.rgb(45, 112, 79))
        .setContentTitle(data.optString("sender", "Community"))
        .setContentText(data.optString("body"))
        .setContentIntent(open(context, data))
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(kind.equals("message") ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL);
  }

  /**
   * The shader paints source pixels only inside the rounded rectangle and leaves the corners
   * transparent. At 320 px wide, the radius is 76.8.
   */
  private static Bitmap roundedAvatar(Bitmap source) {
    Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    float radius = source.getWidth() * 0.24f;
    new Canvas(output).drawRoundRect(new RectF(0, 0, output.getWidth(), output.getHeight()), radius, radius, paint);
    return output;
  }

  /**
   * Fills either the compact or the expanded layout from the same values, and show passes both to
   * the builder.
   */
  private static RemoteViews content(
      Context context, JSONObject data, Bitmap avatar, String summary, String body, boolean expanded) {
    RemoteViews views =
        new RemoteViews(
            context.getPackageName(),
            expanded
                ? R.layout.notification_option_two
                : R.layout.notification_option_two_compact);
    views.setImageViewBitmap(R.id.notice_avatar, avatar);
    views.setContentDescription(R.id.notice_avatar, data.optString("sender"));
    views.setTextViewText(R.id.notice_name, data.optString("sender"));
    if (expanded) {
      views.setTextViewText(R.id.notice_summary, summary);
      // In the expanded layout an empty summary removes its row instead of leaving a blank line.
      views.setViewVisibility(R.id.notice_summary, summary.isEmpty() ? View.GONE : View.VISIBLE);
    }
    // The compact view shows the summary in place of the body when there is one.
    views.setTextViewText(R.id.notice_body, expanded || summary.isEmpty() ? body : summary);
    // Only the expanded layout hides an empty body. The compact one keeps the row, since it may be
    // showing the summary.
    views.setViewVisibility(
        R.id.notice_body, expanded && body.isEmpty() ? View.GONE : View.VISIBLE);
    return views;
  }

  /**
   * The final notification uses a custom view style, so its own extras no longer hold the
   * messaging style. The copy saved under quatarel.messageHistory is read first, wrapped in a
   * bare Notification so the compat extractor can parse it.
   */
  static NotificationCompat.MessagingStyle messageHistory(Notification notification) {
    Bundle history = notification.extras.getBundle("quatarel.messageHistory");
    // A notification without the saved copy, such as one not posted by show, is parsed from its
    // own extras. The result may be null, and the caller checks for that.
    if (history == null)
      return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
    Notification wrapper = new Notification();
    wrapper.extras = history;
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(wrapper);
  }

  /**
   * Nothing is posted while MainActivity is in the foreground. The avatar fetch blocks on the
   * network, and any exception it hits yields the drawn initial instead.
   */
  public static void show(Context context, JSONObject data) {
    if (MainActivity.isForeground) return;
    boolean de = "de".equals(data.optString("language"));
    String kind = data.optString("kind");
    String target = data.optString("target");
    Bitmap avatar = avatar(data);
    NotificationCompat.Builder builder = builder(context, data);
    String summary = data.optString("summary");
    String text = data.optString("body");
    // The phrase check runs on the English body text even when the summary is in German.
    if ("reaction".equals(kind) && summary.isEmpty()) {
      boolean comment = text.endsWith(" reacted to your comment");
      boolean story = text.endsWith(" reacted to your story");
      summary =
          de
              ? comment
                  ? "Hat auf deinen Kommentar reagiert"
                  : story
                      ? "Hat auf deine Story reagiert"
                      : "Hat auf deinen Beitrag reagiert"
              : comment
                  ? "Reacted to your comment"
                  : story
                      ? "Reacted to your story"
                      : "Reacted to your post";
      // A body that is exactly the sender plus the phrase would repeat the summary, so it is
      // dropped. Sender X with body "X reacted to your story" gives the summary "Reacted to your
      // story" and an empty text.
      if (text.equals(
          data.optString("sender")
              + " reacted to your "
              + (comment ? "comment" : story ? "story" : "post"))) {
        text = "";
      }
    }
    if ("message".equals(kind)) {
      Person author =
          new Person.Builder()
              .setName(data.optString("sender"))
              .setKey(data.optString("senderId"))
              .setIcon(IconCompat.createWithBitmap(avatar))
              .build();
      NotificationCompat.MessagingStyle style =
          new NotificationCompat.MessagingStyle(new Person.Builder().setName(de ? "Du" : "You").build());
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Carry over the last few messages of the conversation already on screen.
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        if (!target.equals(active.getTag())) continue;
        NotificationCompat.MessagingStyle previous = messageHistory(active.getNotification());
        if (previous == null) continue;
        List<NotificationCompat.MessagingStyle.Message> history = previous.getMessages();
        for (int index = Math.max(0, history.size() - 3); index < history.size(); index += 1)
          style.addMessage(history.get(index));
      }
      style.setGroupConversation(target.startsWith("room:"));
      if (target.startsWith("room:")) style.setConversationTitle(data.optString("groupName"));
      // The current time stays as the fallback. A created value without milliseconds or a trailing
      // Z, or a missing one, makes parse throw, and that exception is swallowed.
      long timestamp = System.currentTimeMillis();
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestamp = format.parse(data.optString("created")).getTime();
      } catch (Exception ignored) {
      }
      style.addMessage(data.optString("body"), timestamp, author);
      builder.setStyle(style);
      // Keep the messaging style extras, since the custom view style below replaces them.
      Bundle historyBundle = new Bundle();
      // builder.build() runs here only to read the messaging-style extras before the final style
      // replaces them. messageHistory reads this nested copy when the next message arrives.
      historyBundle.putBundle(
          "quatarel.messageHistory", new Bundle(builder.build().extras));
      builder.addExtras(historyBundle);
      // Flattens the conversation into plain text for the custom views. In rooms, a line from
      // anyone other than this sender gets a name prefix, as in "B: hi", and that includes the
      // user's own "You" messages, since that person has no key.
      StringBuilder lines = new StringBuilder();
      for (NotificationCompat.MessagingStyle.Message message : style.getMessages()) {
        if (lines.length() > 0) lines.append("\n");
        if (target.startsWith("room:") && message.getPerson() != null) {
          if (!author.getKey().equals(message.getPerson().getKey())) {
            lines.append(message.getPerson().getName()).append(": ");
          }
        }
        lines.append(message.getText());
      }
      text = lines.toString();
      summary =
          target.startsWith("room:")
              ? data.optString("groupName")
              : (de ? "Hat dir geschrieben" : "Messaged you");
      // Reply uses a mutable intent with inline input. Read and mute are immutable and, on API 31
      // and later, need the device unlocked.
      builder.addAction(action(context, data, "reply", de ? "Antworten" : "Reply", true));
      builder.addAction(action(context, data, "read", de ? "Als gelesen markieren" : "Mark as read", false));
      builder.addAction(action(context, data, "mute", de ? "Stummschalten" : "Mute", false));
    } else {
      if (summary.isEmpty() && "comment".equals(kind)) {
        summary = de ? "Hat deinen Beitrag kommentiert" : "Commented on your post";
      }
      // The summary and body are joined by a blank line, and the summary is left out when it is
      // empty.
      String content = summary.isEmpty() ? text : summary + "\n\n" + text;
      builder
          .setContentText(content)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
      if ("comment".equals(kind))
        builder.addAction(action(context, data, "reply", de ? "Antworten" : "Reply", true));
      // Only a friend request from a user gets Accept and Decline. A group: target instead gets
      // the open button below.
      if ("friend".equals(kind) && !target.startsWith("group:")) {
        builder.addAction(action(context, data, "accept", de ? "Annehmen" : "Accept", false));
        builder.addAction(action(context, data, "decline", de ? "Ablehnen" : "Decline", false));
      }
      String label =
          "follow".equals(kind)
              ? (de ? "Profil ansehen" : "View profile")
              : "friend".equals(kind)
                  ? (de ? "Ansehen" : "Review")
                  : target.startsWith("story:")
                      ? (de ? "Story ansehen" : "View story")
                      : (de ? "Beitrag ansehen" : "View post");
      // Every notification except a user friend request gets an open button that reuses the tap
      // intent.
      if (!"friend".equals(kind) || target.startsWith("group:"))
        builder.addAction(new NotificationCompat.Action(0, label, open(context, data)));
    }
    // The decorated custom view style replaces the messaging or big-text style set above, so the
    // avatar is shown only inside the custom layouts. The content text stays as the plain
    // fallback.
    Bitmap rounded = roundedAvatar(avatar);
    builder
        .setLargeIcon((Bitmap) null)
        .setContentText(summary.isEmpty() ? text : summary + "\n\n" + text)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
        .setCustomContentView(content(context, data, rounded, summary, text, false))
        .setCustomBigContentView(content(context, data, rounded, summary, text, true));
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Tag target with id 1 replaces any earlier notification for the same conversation or post.
    manager.notify(target, 1, builder.build());
  }

  /**
   * Overwrites the notification for the same target with an error text, keeping the channel, title
   * and tap intent from builder. setOnlyAlertOnce keeps a replacement of a notification already
   * showing from sounding again.
   */
  static void failure(Context context, JSONObject data) {
    boolean de = "de".equals(data.optString("language"));
    NotificationCompat.Builder builder =
        builder(context, data)
            .setContentText(
                de
                    ? "Aktion fehlgeschlagen. Öffne die App und versuche es erneut."
                    : "Action failed. Open the app and try again.")
            .setOnlyAlertOnce(true);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.notify(data.optString("target"), 1, builder.build());
  }
}
