/*
 * Drives MainActivity through Host's helpers, which launch it under Robolectric, post plugin calls
 * through the page bridge and read each answer back from the scripts the recorded WebView
 * evaluates. Each test checks one behaviour of the shell: opening colours and bar icons, theme
 * handling that waits for page content, back navigation, renderer-crash recovery, cookie flushes,
 * sound gating, image saving, sharing, clearing call state and notices, and capability reporting.
 * Counters held in static fields, such as Cookies.flushes, outlive a single test, so tests that
 * use them read a baseline first.
 */
package com.quatarel.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 to 11: the app and the page. */
public class AppTest extends Host {
  /**
   * A complete, valid theme; the rejection test builds near-miss variants by replacing one value
   * in it, so each failure points at that single field.
   */
  private static final String THEME =
      "{\"theme\":\"dark\",\"statusColor\":\"#123456\",\"navigationColor\":\"#234567\",\"backgroundColor\":\"#345678\"}";

  @Test
  public void startShowsOpeningColourAndRegistersPlugins() {
    MainActivity activity = launch().get();
    int opening = activity.getColor(R.color.quatarel_opening);
    // By the time setup returns, the bridge must have built its WebView and registered both
    // plugins by name.
    assertNotNull(activity.getBridge().getWebView());
    assertNotNull(activity.getBridge().getPlugin("NativeNotifications"));
    assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
    // The window background must be a ColorDrawable or this cast throws; it, the page and both
    // system bars all start in the same opening colour.
    assertEquals(opening, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(opening, page(activity).getBackgroundColor());
    assertEquals(opening, activity.getWindow().getStatusBarColor());
    assertEquals(opening, activity.getWindow().getNavigationBarColor());
    // With the default day qualifiers the status bar is set for light appearance over the opening
    // colour.
    assertTrue(bars(activity).isAppearanceLightStatusBars());
  }

  /**
   * Reads the insets controller for the activity's window, which reports how the bars' icons are
   * set.
   */
  private static WindowInsetsControllerCompat bars(MainActivity activity) {
    return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
  }

  @Test
  @Config(qualifiers = "night")
  public void barIconsTurnLightAtNight() {
    // Under the night qualifier the navigation bar is no longer set for light appearance.
    assertFalse(bars(launch().get()).isAppearanceLightNavigationBars());
  }

  @Test
  public void startupPollsUntilContentThenAppliesOnlyTheLatestDeferredTheme() throws Exception {
    MainActivity activity = launch().get();
    int opening = activity.getColor(R.color.quatarel_opening);
    // Two themes arrive before the page shows content, and the second must win; until content
    // shows, the status bar keeps the opening colour.
    call(activity, "setAppTheme", THEME.replace("#123456", "#ffffff"));
    call(activity, "setAppTheme", THEME);
    assertEquals(opening, activity.getWindow().getStatusBarColor());
    WebView webView = activity.getBridge().getWebView();
    // Committing the first frame makes the app evaluate a script that hides the #app-opening
    // element.
    activity.getBridge().getWebViewClient().onPageCommitVisible(webView, ORIGIN);
    Page page = page(activity);
    assertTrue(page.getLastEvaluatedJavascript().contains("#app-opening{display:none!important}"));
    // Neither a null nor a false result counts as content, so the queued theme stays unapplied.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    int polls = page.scripts.size();
    // Advancing the main looper by 100 ms yields exactly one more evaluated script, the next poll,
    // and the status bar still shows the opening colour.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(polls + 1, page.scripts.size());
    assertEquals(opening, activity.getWindow().getStatusBarColor());
    // A true result counts as content, and only the latest deferred theme is applied: status
    // #123456, not the earlier #ffffff.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
  }

  @Test
  public void backGoesBackInThePageAndNeverFinishes() {
    MainActivity activity = launch().get();
    // System back is turned into a history step inside the page instead of closing the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.history.back();", page(activity).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void rendererCrashDestroysTheWebViewAndRecreates() {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    // A detail that reports a real crash rather than a kill.
    RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() {
        return true;
      }

      @Override public int rendererPriorityAtExit() {
        return 0;
      }
    };
    // Returning true tells the WebView the app handled the loss; the dead WebView is detached and
    // destroyed at once, and the next looper pass recreates the activity, so the controller hands
    // out a new instance.
    assertTrue(activity.getBridge().getWebViewClient().onRenderProcessGone(webView, crash));
    assertEquals(null, webView.getParent());
    assertTrue(page(activity).wasDestroyCalled());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get() != activity);
  }

  @Test
  public void pauseAndPersistSessionFlushCookies() throws Exception {
    ActivityController<MainActivity> controller = launch();
    // Pausing adds one flush and persistSession adds one more, both measured against this
    // baseline.
    int flushes = Cookies.flushes;
    controller.pause();
    assertEquals(flushes + 1, Cookies.flushes);
    controller.resume();
    assertTrue(call(controller.get(), "persistSession", "{}").getBoolean("success"));
    assertEquals(flushes + 2, Cookies.flushes);
  }

  @Test
  public void setAppThemeRejectsBadThemesAndAppliesSavesAndRestoresGoodOnes() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    // Content is shown first, because themes sent before that are only deferred, as the startup
    // test shows.
    show(activity);
    // An unknown theme name, a five-digit colour and an empty object must each be refused with the
    // same message, leaving nothing saved under the theme key.
    for (String bad : new String[] {THEME.replace("dark", "dim"), THEME.replace("#234567", "#23456"), "{}"}) {
      JSONObject answer = call(activity, "setAppTheme", bad);
      assertEquals("Invalid app theme", answer.getJSONObject("error").getString("message"));
    }
    assertFalse(activity.getSharedPreferences("tb-system-theme", Context.MODE_PRIVATE).contains("theme"));
    // A good theme colours the navigation bar, gives the page its backgroundColor, turns off light
    // status-bar appearance for the dark theme and stores the status colour as its #rrggbb string.
    assertTrue(call(activity, "setAppTheme", THEME).getBoolean("success"));
    assertEquals(Color.parseColor("#234567"), activity.getWindow().getNavigationBarColor());
    assertEquals(Color.parseColor("#345678"), page(activity).getBackgroundColor());
    assertFalse(bars(activity).isAppearanceLightStatusBars());
    assertEquals("#123456", activity.getSharedPreferences("tb-system-theme", Context.MODE_PRIVATE).getString("status", ""));
    // Painting the status bar red and cycling pause and resume shows that resume reapplies the
    // theme's status colour.
    activity.getWindow().setStatusBarColor(Color.RED);
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
  }

  /**
   * Asks the plugin to play a sound of the given kind and returns the data object, whose played
   * and ready flags the sound test reads.
   */
  private JSONObject sound(MainActivity activity, String kind) throws Exception {
    return call(activity, "sound", "{\"sound\":\"" + kind + "\"}").getJSONObject("data");
  }

  @Test
  public void soundPlaysOnlyWhenLoadedFocusedAudibleAndNotSilenced() throws Exception {
    MainActivity activity = launch().get();
    // Before any sound resource has loaded, the plugin reports not ready.
    assertFalse(sound(activity, "received").getBoolean("ready"));
    NativeNotificationsPlugin plugin =
        (NativeNotificationsPlugin) activity.getBridge().getPlugin("NativeNotifications").getInstance();
    // The plugin's SoundPool is private, so reflection fetches it; its shadow then fakes load
    // completion one raw resource at a time.
    java.lang.reflect.Field pool = NativeNotificationsPlugin.class.getDeclaredField("sounds");
    pool.setAccessible(true);
    org.robolectric.shadows.ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(plugin));
    sounds.notifyResourceLoaded(R.raw.tb_received, true);
    AudioManager audio = activity.getSystemService(AudioManager.class);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    assertFalse(sound(activity, "received").getBoolean("played"));
    // With notification volume raised, the sound still does not play until the window gains focus,
    // which the view root's shadow supplies next.
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    assertFalse(sound(activity, "received").getBoolean("played"));
    ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
        activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    JSONObject loaded = sound(activity, "received");
    assertTrue(loaded.getBoolean("played"));
    // ready stays false here because tb_read has not loaded yet; it turns true once tb_read loads
    // as well.
    assertFalse(loaded.getBoolean("ready"));
    // A kind whose resource is still unloaded does not play, and the unknown kind "other" does not
    // either.
    assertFalse(sound(activity, "read").getBoolean("played"));
    sounds.notifyResourceLoaded(R.raw.tb_read, true);
    assertTrue(sound(activity, "read").getBoolean("ready"));
    assertFalse(sound(activity, "other").getBoolean("played"));
    // Vibrate ringer mode, and separately a priority-only interruption filter, each silence an
    // otherwise playable sound.
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertFalse(sound(activity, "read").getBoolean("played"));
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    activity.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    assertFalse(sound(activity, "read").getBoolean("played"));
  }

  @Test
  public void saveImageChecksThenWritesTheChosenDocument() throws Exception {
    MainActivity activity = launch().get();
    // An unsupported mime type is refused with its own message.
    assertEquals("Unsupported image",
        call(activity, "saveImage", "{\"mime\":\"image/bmp\",\"data\":\"AAAA\"}").getJSONObject("error").getString("message"));
    // A base64 payload of this length is refused, so only success false is checked.
    String large = "{\"data\":\"" + "A".repeat(29360129) + "\"}";
    assertFalse(call(activity, "saveImage", large).getBoolean("success"));
    byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    String options = "{\"mime\":\"image/png\",\"name\":\"a.png\",\"data\":\"" + Base64.encodeToString(picture, Base64.NO_WRAP) + "\"}";
    // A temp name is reserved and then deleted, so the chosen document starts absent and its later
    // bytes can only come from the save.
    File document = File.createTempFile("saved", ".png");
    document.delete();
    // send does not wait, because the answer only comes after the document picker returns; until
    // lets the app's threads run until the picker intent has started.
    String saved = send(activity, "saveImage", options);
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("image/png", picker.intent.getType());
    assertEquals("a.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Returning RESULT_OK with a file URI lets the app write the decoded PNG bytes there, and the
    // call is then answered with success.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    assertTrue(answer(activity, saved).getBoolean("success"));
    assertArrayEquals(picture, Files.readAllBytes(document.toPath()));
    String cancelled = send(activity, "saveImage", options);
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    // A cancelled picker is still answered with success, not an error.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(answer(activity, cancelled).getBoolean("success"));
  }

  @Test
  public void shareOpensTheChooserWithTheText() throws Exception {
    MainActivity activity = launch().get();
    // share answers success and launches a chooser whose wrapped send intent carries the text.
    assertTrue(call(activity, "share", "{\"text\":\"Look at this\"}").getBoolean("success"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void clearWipesCallStateAndCancelsEveryNotice() throws Exception {
    Context context = org.robolectric.RuntimeEnvironment.getApplication();
    // A ringing call notice and a follow notice are posted before the app starts; clear must
    // cancel both and empty the saved incoming-call preferences.
    ringing("clear-1", "u1", null, "en");
    NativeCalls.loadAndShow(context, "clear-1", "u1", false);
    RichNotifications.show(context, new JSONObject().put("kind", "follow").put("target", "user:ada").put("sender", "ada"));
    NotificationManager notices = context.getSystemService(NotificationManager.class);
    assertEquals(2, notices.getActiveNotifications().length);
    MainActivity activity = launch().get();
    assertTrue(call(activity, "clear", "{}").getBoolean("success"));
    assertEquals(0, notices.getActiveNotifications().length);
    assertTrue(context.getSharedPreferences("tb-incoming-call", Context.MODE_PRIVATE).getAll().isEmpty());
  }

  @Test
  public void capabilitiesCreatesChannelsAndAnswersRichNotifications() throws Exception {
    MainActivity activity = launch().get();
    // The call reports rich-notification support with no target field, and afterwards the
    // messages, comments and requests channels exist.
    JSONObject answer = call(activity, "capabilities", "{}").getJSONObject("data");
    assertTrue(answer.getBoolean("richNotifications"));
    assertFalse(answer.has("target"));
    NotificationManager notices = activity.getSystemService(NotificationManager.class);
    for (String channel : new String[] {"messages", "comments", "requests"}) assertNotNull(notices.getNotificationChannel(channel));
  }
}
