/*
 * Tests notices raised from a "rich" push. Most cases store a notice's JSON on the community
 * server, push only its id for recipient u1, and then read back the posted Notification's channel,
 * collapsed and expanded texts and action labels through the helpers below. Other cases cover a
 * plain push reaching the page's PushNotifications listener, avatars fetched from the server's
 * media, actions recorded per notice id, and a tapped notice handing its target to the app exactly
 * once.
 */
package com.quatarel.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12 to 15: rich notifications from a push. */
public class NoticeTest extends Host {
  /**
   * The application context, used to inflate each notice's remote views for reading.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /** Puts a notice into the community server and pushes it to the recipient u1. */
  private static Notification pushed(String id, String kind, String target, String sender, String body, String... more) throws Exception {
    // The fields come from the arguments, and senderId is the lower-cased sender, so "Ada" gives
    // "ada"; the notice is later found by its target.
    JSONObject notice = new JSONObject().put("notificationId", id).put("recipient", "u1").put("kind", kind)
        .put("target", target).put("sender", sender).put("senderId", sender.toLowerCase()).put("body", body);
    // The extra arguments are read as key, value pairs, so "groupName", "Team" adds groupName:
    // Team; an odd count runs past the array's end.
    for (int index = 0; index < more.length; index += 2) notice.put(more[index], more[index + 1]);
    put("notices", id + ".json", notice.toString().getBytes(StandardCharsets.UTF_8));
    // The push carries only the id and recipient, so every other field the notice shows has to
    // come from the stored file.
    push("rich", "1", "notificationId", id, "recipient", "u1");
    // Gives null when no notice was posted for the target, which is what the foreground case
    // relies on.
    return notice(target, 1);
  }

  /**
   * The action titles in their posted order, since the tests compare them as ordered lists.
   */
  private static List<String> labels(Notification notice) {
    List<String> labels = new ArrayList<>();
    for (Notification.Action action : notice.actions) labels.add(action.title.toString());
    return labels;
  }

  private String text(Notification notice, int view, boolean expanded) {
    FrameLayout parent = new FrameLayout(context);
    // The inflated layout goes into a throwaway parent that is never attached.
    View content = (expanded ? notice.bigContentView : notice.contentView).apply(context, parent);
    return ((TextView) content.findViewById(view)).getText().toString();
  }

  @Test
  public void richPushLoadsAndShowsTheNoticeForItsRecipientOnly() throws Exception {
    Notification notice = pushed("n-rich", "comment", "post:1", "Ada", "Nice post");
    assertEquals("comments", notice.getChannelId());
    assertEquals("Ada", text(notice, R.id.notice_name, false));
    // Collapsed, the body shows a summary for the kind rather than the pushed text; expanded, the
    // text appears in the body and the summary moves to its own view.
    assertEquals("Commented on your post", text(notice, R.id.notice_body, false));
    assertEquals("Nice post", text(notice, R.id.notice_body, true));
    assertEquals("Commented on your post", text(notice, R.id.notice_summary, true));
    assertEquals(List.of("Reply", "View post"), labels(notice));
    // This file names u2 as its recipient although the push says u1, so no notice may appear for
    // post:2.
    put("notices", "n-other.json", "{\"recipient\":\"u2\",\"target\":\"post:2\"}".getBytes(StandardCharsets.UTF_8));
    push("rich", "1", "notificationId", "n-other", "recipient", "u1");
    assertNull(notice("post:2", 1));
    // No file exists for this id, so the server answers 404 and the push must pass without
    // throwing.
    push("rich", "1", "notificationId", "n-missing", "recipient", "u1");
    // With the activity marked as in the foreground, no notice is posted, so pushed returns null.
    MainActivity.isForeground = true;
    assertNull(pushed("n-front", "comment", "post:3", "Ada", "Hi"));
  }

  @Test
  public void plainPushReachesThePageThroughThePushPlugin() {
    org.robolectric.android.controller.ActivityController<MainActivity> controller = launch();
    String events = listen(controller.get(), "PushNotifications", "pushNotificationReceived");
    // The activity is paused before the push arrives.
    controller.pause();
    push("greeting", "hello");
    // Waits until the page's listener has been answered at least once.
    until(() -> answers(controller.get(), events) > 0);
    assertTrue(page(controller.get()).scripts.stream().anyMatch(s -> s.contains(events) && s.contains("\"greeting\":\"hello\"")));
  }

  @Test
  public void messagesKeepTheConversationAndNameOtherAuthorsInRooms() throws Exception {
    pushed("n-m1", "message", "room:r1", "Ada", "Hi all", "groupName", "Team");
    // The second message in room r1 keeps the first one, so its history holds two messages and is
    // titled by groupName.
    Notification notice = pushed("n-m2", "message", "room:r1", "Bob", "Hello", "groupName", "Team");
    assertEquals("messages", notice.getChannelId());
    assertEquals(2, RichNotifications.messageHistory(notice).getMessages().size());
    assertEquals("Team", RichNotifications.messageHistory(notice).getConversationTitle());
    assertEquals("Team", text(notice, R.id.notice_summary, true));
    // In a room, lines from other authors get a "name: " prefix, while the newest line from Bob,
    // the shown sender, has none.
    assertEquals("Ada: Hi all\nHello", text(notice, R.id.notice_body, true));
    assertEquals(List.of("Reply", "Mark as read", "Mute"), labels(notice));
    // A user target with language "de" gives a German summary and German action labels.
    Notification direct = pushed("n-m3", "message", "user:ada", "Ada", "Hallo", "language", "de");
    assertEquals("Hat dir geschrieben", text(direct, R.id.notice_summary, true));
    assertEquals(List.of("Antworten", "Als gelesen markieren", "Stummschalten"), labels(direct));
  }

  @Test
  public void reactionsFriendRequestsFollowsAndStoriesGetTheirSummaryAndActions() throws Exception {
    Notification reaction = pushed("n-r", "reaction", "story:9", "Ada", "Ada reacted to your story");
    assertEquals("Reacted to your story", text(reaction, R.id.notice_summary, true));
    // A reaction to a story hides the expanded body, whereas the reaction to a post below shows
    // its text.
    assertEquals(View.GONE, reaction.bigContentView.apply(context, new FrameLayout(context)).findViewById(R.id.notice_body).getVisibility());
    assertEquals(List.of("View story"), labels(reaction));
    Notification comment = pushed("n-rc", "reaction", "post:4", "Ada", "Ada and 2 others reacted to your comment");
    assertEquals("Reacted to your comment", text(comment, R.id.notice_summary, true));
    assertEquals("Ada and 2 others reacted to your comment", text(comment, R.id.notice_body, true));
    Notification friend = pushed("n-f", "friend", "user:ada", "Ada", "Ada sent you a friend request");
    assertEquals("requests", friend.getChannelId());
    assertEquals(List.of("Accept", "Decline"), labels(friend));
    // A friend notice aimed at a group offers Review instead of Accept and Decline.
    assertEquals(List.of("Review"), labels(pushed("n-g", "friend", "group:g1", "Ada", "Ada asks to join")));
    assertEquals(List.of("View profile"), labels(pushed("n-fo", "follow", "user:bob", "Bob", "Bob follows you")));
  }

  @Test
  public void avatarsComeFromTheServerCroppedElseNothing() throws Exception {
    Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // JPEG bytes are stored under a .png name, and the 1280×960 picture must still come back as a
    // 320×320 square.
    picture.compress(Bitmap.CompressFormat.JPEG, 80, png);
    put("media", "ada.png", png.toByteArray());
    Bitmap avatar = RichNotifications.photo("ada.png");
    assertEquals(320, avatar.getWidth());
    assertEquals(320, avatar.getHeight());
    // A wide photo is sampled by its shorter side, so its one-pixel stripes survive the crop.
    Bitmap stripes = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
    stripes.eraseColor(Color.WHITE);
    // Black is drawn on every even column, so x = 0 is black and x = 1 is white.
    for (int x = 0; x < 640; x += 2) for (int y = 0; y < 320; y++) stripes.setPixel(x, y, Color.BLACK);
    png.reset();
    stripes.compress(Bitmap.CompressFormat.PNG, 100, png);
    put("media", "wide.png", png.toByteArray());
    Bitmap wide = RichNotifications.photo("wide.png");
    assertEquals(Color.BLACK, wide.getPixel(0, 160));
    assertEquals(Color.WHITE, wide.getPixel(1, 160));
    // A name with no media file gives null rather than a placeholder.
    assertNull(RichNotifications.photo("nobody.png"));
  }

  @Test
  public void actionsPostToTheServerThenCancelTheNotice() throws Exception {
    Notification notice = pushed("n-a", "comment", "post:5", "Ada", "Nice");
    // A reply made only of spaces posts nothing, so the record at the end holds only the "Thanks"
    // reply.
    tap(notice, "Reply", "  ");
    tap(notice, "Reply", "Thanks");
    // A successful post also cancels the notice.
    until(() -> notice("post:5", 1) == null);
    assertEquals(List.of("{\"action\":\"reply\",\"body\":\"Thanks\"}"), actions("n-a"));
    Notification friend = pushed("n-b", "friend", "user:bob", "Bob", "Bob sent you a friend request");
    // An action without text input posts just its action name.
    tap(friend, "Accept", null);
    until(() -> notice("user:bob", 1) == null);
    assertEquals(List.of("{\"action\":\"accept\"}"), actions("n-b"));
  }

  @Test
  public void aFailedActionReplacesTheNotice() throws Exception {
    Notification notice = pushed("n-x", "message", "user:eve", "Eve", "Hi");
    // With no cookies left the session cookie is gone, so the server refuses the post.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    tap(notice, "Mark as read", null);
    // The failed action does not cancel the notice; it replaces the notice's text with this
    // message.
    until(() -> "Action failed. Open the app and try again."
        .equals(notice("user:eve", 1).extras.getString(NotificationCompat.EXTRA_TEXT)));
    assertTrue(actions("n-x").isEmpty());
  }

  @Test
  public void tappingANoticeOpensTheAppWithItsTargetOnce() throws Exception {
    Notification notice = pushed("n-t", "follow", "user:carl", "Carl", "Carl follows you");
    // Sending the content intent starts the activity, and the test then launches it with the
    // intent that was started.
    notice.contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    MainActivity activity = launch(opened).get();
    assertEquals("user:carl", call(activity, "capabilities", "{}").getJSONObject("data").getString("target"));
    // The target is handed over once: the second capabilities call no longer includes it.
    assertTrue(!call(activity, "capabilities", "{}").getJSONObject("data").has("target"));
  }
}
