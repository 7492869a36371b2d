/*
 * Exercises the incoming-call path: a call push either posts a full-screen ringing notice or,
 * while MainActivity is in front, becomes a pending call action that the page takes with
 * takeCallAction. IncomingCallActivity is built from the notice's saved intent; its answer and
 * decline buttons, the notice's actions and a forged broadcast are checked against the per-call
 * nonce that NativeCalls saves. Call details come from JSON files written into the community
 * server's calls folder, and declines are read back from its actions folder, so each test writes
 * its call before pushing.
 */
package com.quatarel.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 16 to 22: incoming calls. */
public class CallTest extends Host {
  /**
   * Application context, used to read saved call state and active notices.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Delivers a call push for recipient u1, waits for the service to stop itself, and returns the
   * notice under tag call:<id> with id 7, or null when nothing was posted.
   */
  private static Notification ring(String id) {
    push("kind", "call", "callId", id, "recipient", "u1");
    return notice("call:" + id, 7);
  }

  /**
   * Opens the call screen as the system would for the full-screen intent, using the intent saved
   * inside its PendingIntent.
   */
  private static IncomingCallActivity screen(Notification notice) {
    Intent intent = shadowOf(notice.fullScreenIntent).getSavedIntent();
    return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
  }

  /**
   * Collects, depth first, the text of every visible TextView, buttons included since they extend
   * TextView; visibility is checked only on TextViews, so a hidden ViewGroup is still searched.
   */
  private static List<String> texts(View view, List<String> texts) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), texts);
    }
    return texts;
  }

  @Test
  public void callPushPostsOneRingingNoticeInTheCallsLanguage() throws Exception {
    // The call is saved with language de, so the notice text is German; without a group title,
    // ringing marks it voice only.
    ringing("c-1", "u1", null, "de");
    Notification notice = ring("c-1");
    assertEquals(NativeCalls.CHANNEL, notice.getChannelId());
    assertEquals("ada", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Eingehender Sprachanruf", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(notice.fullScreenIntent);
    assertEquals(2, notice.actions.length);
    // A repeated push for the same call keeps the saved nonce and leaves exactly one active
    // notice.
    String nonce = NativeCalls.saved(context, "c-1").getString("nonce");
    ring("c-1");
    assertEquals(nonce, NativeCalls.saved(context, "c-1").getString("nonce"));
    assertEquals(1, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
  }

  @Test
  public void callPushIsDroppedForBadIdsOtherRecipientsAndExpiredCalls() throws Exception {
    // Each case must post nothing: a call saved for u2 while the push names u1, an expiresAt of 1
    // ms after the epoch, and an id containing a space.
    ringing("c-2", "u2", null, "en");
    assertNull(ring("c-2"));
    // put overwrites the file ringing has just written, so only the expiry differs.
    put("calls", "c-3.json", ringing("c-3", "u1", null, "en").put("expiresAt", 1).toString().getBytes());
    assertNull(ring("c-3"));
    ringing("c 4", "u1", null, "en");
    assertNull(ring("c 4"));
  }

  @Test
  public void inFrontACallBecomesPendingAndThePageIsTold() throws Exception {
    MainActivity activity = launch().get();
    // Listening first yields a marker, so the test can wait for the callAction event to reach the
    // page.
    String events = listen(activity, "NativeNotifications", "callAction");
    ringing("c-5", "u1", "Team", "en");
    // With the activity in front no notice is posted; the call is held as a pending incoming
    // action.
    assertNull(ring("c-5"));
    until(() -> answers(activity, events) > 0);
    JSONObject taken = call(activity, "takeCallAction", "{}").getJSONObject("data");
    assertEquals("{\"id\":\"c-5\",\"recipient\":\"u1\",\"action\":\"incoming\"}", taken.toString());
    // Taking the action consumes it, so a second take returns an empty object.
    assertEquals(0, call(activity, "takeCallAction", "{}").getJSONObject("data").length());
  }

  @Test
  public void callEndedDismissesNoticeAndScreenAndSuppressesTheCall() throws Exception {
    ringing("c-6", "u1", null, "en");
    IncomingCallActivity screen = screen(ring("c-6"));
    // A call-ended push is keyed by type rather than kind; it must cancel the notice, finish the
    // open screen and stop a later ring for the same id from posting.
    push("type", "call-ended", "callId", "c-6");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notice("call:c-6", 7));
    assertTrue(screen.isFinishing());
    assertNull(ring("c-6"));
  }

  @Test
  public void callScreenShowsCallerKindPhotoAndActionsInTheSavedTheme() throws Exception {
    // A saved dark theme must carry over to the call screen's status bar colour.
    context.getSharedPreferences("tb-system-theme", Context.MODE_PRIVATE).edit().putString("theme", "dark").commit();
    // The photo bytes go into the media folder under the avatar name that the call file below
    // refers to.
    put("media", "ada.jpg", java.util.Base64.getDecoder().decode(
        "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAMCAgICAgMCAgIDAwMDBAYEBAQEBAgGBgUGCQgKCgkICQkKDA8MCgsOCwkJDRENDg8QEBEQCgwSExIQEw8QEBD/yQALCAABAAEBAREA/8wABgAQEAX/2gAIAQEAAD8A0s8g/9k="));
    put("calls", "c-7.json", ringing("c-7", "u1", null, "en").put("from", new JSONObject().put("name", "ada").put("avatar", "ada.jpg")).toString().getBytes());
    IncomingCallActivity screen = screen(ring("c-7"));
    View root = screen.getWindow().getDecorView();
    // Visible texts include the fixed texts talk and biblical, the caller, the voice-call kind and
    // both button labels.
    assertTrue(texts(root, new ArrayList<>()).containsAll(List.of("talk", "biblical", "ada", "Incoming voice call", "Decline", "Answer")));
    assertEquals(Color.parseColor("#0b111d"), screen.getWindow().getStatusBarColor());
    ImageView photo = root.findViewWithTag("incoming-call-photo");
    // The photo loads asynchronously, so the test waits for a bitmap; once it shows, the caller's
    // initial A is no longer visible.
    until(() -> photo.getDrawable() instanceof BitmapDrawable);
    assertFalse(texts(root, new ArrayList<>()).contains("A"));
    // Advancing the main looper's clock by 61 seconds with the call unanswered finishes the
    // screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void groupCallScreenShowsTheLogoInGermanAndNoSavedCallClosesIt() throws Exception {
    // A group title makes ringing mark the call as video and group, so the German video text shows
    // and the title stands where the caller's name would.
    ringing("c-8", "u1", "Gemeinde", "de");
    IncomingCallActivity screen = screen(ring("c-8"));
    View root = screen.getWindow().getDecorView();
    assertTrue(texts(root, new ArrayList<>()).containsAll(List.of("Gemeinde", "Eingehender Videoanruf", "Ablehnen", "Annehmen")));
    // No initial letter shows for the group; the photo view already holds a drawable.
    assertFalse(texts(root, new ArrayList<>()).contains("G"));
    assertNotNull(((ImageView) root.findViewWithTag("incoming-call-photo")).getDrawable());
    // A screen opened for an id with no saved call finishes during setup.
    Intent none = new Intent(context, IncomingCallActivity.class).putExtra("callId", "c-none");
    assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, none).setup().get().isFinishing());
  }

  @Test
  public void answerFromTheScreenGivesThePageTheCallOnlyWithItsNonce() throws Exception {
    // The name starts with an emoji made of two UTF-16 chars and there is no avatar, so the text
    // shown instead of a photo must keep the surrogate pair whole.
    put("calls", "c-9.json", ringing("c-9", "u1", null, "en").put("from", new JSONObject().put("name", "\uD83D\uDE42 ada").put("avatar", "")).toString().getBytes());
    IncomingCallActivity screen = screen(ring("c-9"));
    assertTrue(texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("\uD83D\uDE42"));
    // Answering finishes the screen, cancels the notice and starts MainActivity with the ANSWER
    // action.
    screen.getWindow().getDecorView().findViewWithTag("incoming-call-answer").performClick();
    assertTrue(screen.isFinishing());
    assertNull(notice("call:c-9", 7));
    Intent answer = shadowOf(screen).getNextStartedActivity();
    assertEquals(NativeCalls.ANSWER, answer.getAction());
    // A copy is launched, so the later putExtra on answer leaves it unchanged; the answer action
    // can be taken once, then the slot is empty.
    MainActivity activity = launch(new Intent(answer)).get();
    JSONObject taken = call(activity, "takeCallAction", "{}").getJSONObject("data");
    assertEquals("{\"id\":\"c-9\",\"recipient\":\"u1\",\"action\":\"answer\"}", taken.toString());
    assertEquals(0, call(activity, "takeCallAction", "{}").getJSONObject("data").length());
    // Replacing the callNonce extra with a wrong value leaves no action to take.
    MainActivity forged = launch(answer.putExtra("callNonce", "forged")).get();
    assertEquals(0, call(forged, "takeCallAction", "{}").getJSONObject("data").length());
  }

  @Test
  public void declineDismissesAlwaysAndPostsOnlyWithTheRightNonce() throws Exception {
    ringing("c-10", "u1", null, "en");
    // Tapping the Decline action posts one decline line to the server under the call's
    // notificationId n-c-10 and removes the notice.
    tap(ring("c-10"), "Decline", null);
    until(() -> !actions("n-c-10").isEmpty());
    assertEquals(List.of("{\"action\":\"decline\"}"), actions("n-c-10"));
    assertNull(notice("call:c-10", 7));
    ringing("c-11", "u1", null, "en");
    IncomingCallActivity screen = screen(ring("c-11"));
    // The screen's decline button likewise finishes the screen and records a decline.
    screen.getWindow().getDecorView().findViewWithTag("incoming-call-decline").performClick();
    assertTrue(screen.isFinishing());
    until(() -> !actions("n-c-11").isEmpty());
    ringing("c-12", "u1", null, "en");
    ring("c-12");
    // A broadcast with a wrong nonce still clears the notice but records nothing for n-c-12.
    context.sendBroadcast(new Intent(context, IncomingCallAction.class).putExtra("callId", "c-12").putExtra("nonce", "forged"));
    until(() -> notice("call:c-12", 7) == null);
    assertTrue(actions("n-c-12").isEmpty());
  }

  @Test
  public void resumeTurnsRingingNoticesIntoAPendingCall() throws Exception {
    ActivityController<MainActivity> controller = launch();
    String events = listen(controller.get(), "NativeNotifications", "callAction");
    // While paused, the push posts a notice; resuming must turn it into a pending incoming call,
    // send the event and cancel the notice.
    controller.pause();
    ringing("c-13", "u1", null, "en");
    assertNotNull(ring("c-13"));
    controller.resume();
    until(() -> answers(controller.get(), events) > 0);
    assertNull(notice("call:c-13", 7));
    assertEquals("incoming", call(controller.get(), "takeCallAction", "{}").getJSONObject("data").getString("action"));
  }

  @Test
  public void thePagePresentsEvenASuppressedCallAndDismissesIt() throws Exception {
    ActivityController<MainActivity> controller = launch();
    controller.pause();
    ringing("c-14", "u1", null, "en");
    // A dismiss from the page before the push suppresses c-14, so the push posts nothing.
    call(controller.get(), "dismissIncomingCall", "{\"id\":\"c-14\"}");
    assertNull(ring("c-14"));
    // presentIncomingCall from the page posts the notice despite that suppression, and a second
    // dismiss removes it.
    call(controller.get(), "presentIncomingCall", "{\"id\":\"c-14\",\"recipient\":\"u1\"}");
    assertNotNull(notice("call:c-14", 7));
    call(controller.get(), "dismissIncomingCall", "{\"id\":\"c-14\"}");
    assertNull(notice("call:c-14", 7));
  }
}
