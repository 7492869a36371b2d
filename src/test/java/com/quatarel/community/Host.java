package com.quatarel.community;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.RemoteInput;

import com.getcapacitor.MessageHandler;
import com.quatarel.stub.CommunityServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app in Robolectric against the community server stand-in, with the device's WebView
 * replaced by a page that records what the app evaluates in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Workers.class, Host.Cookies.class, Host.Notices.class})
public abstract class Host {
  // Folder where the server reads calls and media and writes actions.
  static final Path DATA;

  static {
    // One server for the whole run: the sandboxes share the JVM's system properties.
    try {
      // Only the first sandbox starts the server. Later ones reuse its origin and folder through
      // the shared system properties. Port 0 lets the OS pick a free port.
      if (System.getProperty("quatarel.origin") == null) {
        Path data = Files.createTempDirectory("community");
        System.setProperty("quatarel.stub.data", data.toString());
        System.setProperty("quatarel.origin", new CommunityServer(data, 0).origin());
      }
      DATA = Path.of(System.getProperty("quatarel.stub.data"));
    } catch (Exception error) {
      // A failure here fails class initialisation, so every test fails.
      throw new ExceptionInInitializerError(error);
    }
  }

  // Read after the static block, so it sees the property set there.
  static final String ORIGIN = System.getProperty("quatarel.origin");
  // JUnit makes a new instance per test, so callback ids restart for each test.
  private int callbacks;

  @Before
  public void signIn() {
    // Declares an installed WebView package for the app to find.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.7339.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A session cookie that expires far ahead, so the app starts signed in.
    CookieManager.getInstance().setCookie(ORIGIN, "tb_session=signed-in; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    // The static flag outlives activities from earlier tests, so it is reset here.
    MainActivity.isForeground = false;
  }

  static ActivityController<MainActivity> launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.quatarel.community", MainActivity.class.getName()));
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    // setup() drives the activity through create, start, post-create, resume and visible.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Puts a ringing call into the community server: one-to-one from Ada unless a group title is given. */
  static JSONObject ringing(String id, String recipient, String title, String language) throws Exception {
    // Stored as calls/<id>.json. A title makes the call a group video call.
    JSONObject call = new JSONObject().put("recipient", recipient).put("language", language)
        .put("notificationId", "n-" + id).put("expiresAt", System.currentTimeMillis() + 60_000)
        .put("call", new JSONObject().put("id", id).put("video", title != null).put("group", title != null)
            .put("title", title).put("avatar", ""))
        .put("from", new JSONObject().put("name", "ada").put("avatar", ""));
    put("calls", id + ".json", call.toString().getBytes(StandardCharsets.UTF_8));
    return call;
  }

  static Page page(MainActivity activity) {
    return (Page) org.robolectric.shadow.api.Shadow.extract(activity.getBridge().getWebView());
  }

  /** Posts a plugin call the way the page bridge does; answer(...) waits for what comes back. */
  String send(MainActivity activity, String plugin, String method, String options) {
    // Ids are unique within a test, so one call's marker never matches another's reply.
    String id = "call-" + ++callbacks;
    MessageHandler bridge = (MessageHandler) page(activity).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Marker: the fragment of the reply script that carries this callback id.
    return "\"callbackId\":\"" + id + "\"";
  }

  String send(MainActivity activity, String method, String options) {
    return send(activity, "NativeNotifications", method, options);
  }

  /** Adds a page listener; each event comes back as an answer with the returned marker. */
  String listen(MainActivity activity, String plugin, String event) {
    String marker = send(activity, plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    // Idles so the listener is registered before any event is triggered.
    shadowOf(Looper.getMainLooper()).idle();
    return marker;
  }

  static long answers(MainActivity activity, String marker) {
    // Every script with the marker counts, so repeated events from one listener add up.
    return page(activity).scripts.stream().filter(script -> script.contains(marker)).count();
  }

  static JSONObject answer(MainActivity activity, String marker) throws Exception {
    until(() -> page(activity).scripts.stream().anyMatch(script -> script.contains(marker)));
    String script = page(activity).scripts.stream().filter(s -> s.contains(marker)).findFirst().get();
    // Takes the first matching script. The JSON result lies between its first '(' and its last
    // ')'.
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  JSONObject call(MainActivity activity, String method, String options) throws Exception {
    return answer(activity, send(activity, method, options));
  }

  /** The page commits its first frame, then shows its content, as the WebView reports them. */
  static void show(MainActivity activity) {
    WebView webView = activity.getBridge().getWebView();
    activity.getBridge().getWebViewClient().onPageCommitVisible(webView, ORIGIN);
    // The probe first answers null, then "true": content is shown.
    page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper and the app's threads run until the condition holds. */
  static void until(BooleanSupplier condition) {
    // The 10 s cap is real time, because the app's own threads run on the real clock.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        // Gives the app's background threads time to progress between looper passes.
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }

  /** Delivers a push as the push service does and waits until the service has handled it. */
  static void push(String... data) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    // Arguments alternate key and value; an odd count throws an index exception.
    for (int index = 0; index < data.length; index += 2) intent.putExtra(data[index], data[index + 1]);
    RichMessagingService service = Robolectric.buildService(RichMessagingService.class, intent).create().startCommand(0, 1).get();
    // The service stopping itself marks the push as fully handled.
    until(() -> shadowOf(service).isStoppedBySelf());
  }

  static Notification notice(String tag, int id) {
    // Null when no active notice has that tag and id.
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(tag, id);
  }

  /** Taps the notice's action with that label, with the typed reply when there is one. */
  static void tap(Notification notice, String label, String reply) throws Exception {
    for (Notification.Action action : notice.actions) {
      // Every action with the label is sent, not only the first.
      if (!action.title.toString().equals(label)) continue;
      Intent fillIn = new Intent();
      if (reply != null) {
        Bundle text = new Bundle();
        text.putCharSequence("reply", reply);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("reply").build()}, fillIn, text);
      }
      // The fill-in intent carries the typed reply, if any, into the action's pending intent.
      action.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }
  }

  static void put(String folder, String name, byte[] content) throws Exception {
    Files.createDirectories(DATA.resolve(folder));
    Files.write(DATA.resolve(folder).resolve(name), content);
  }

  static List<String> actions(String notificationId) {
    Path file = DATA.resolve("actions").resolve(notificationId + ".jsonl");
    try {
      // A missing file means no action was recorded.
      return Files.exists(file) ? Files.readAllLines(file) : List.of();
    } catch (java.io.IOException error) {
      throw new java.io.UncheckedIOException(error);
    }
  }

  /** The device's WebView: records every script the app evaluates and reports frames as drawn. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // super keeps the last script and callback readable through getLastEvaluatedJavascript.
      super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      // Posted so the callback runs on a later looper pass, as a drawn frame would report.
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
  }

  /** The device's WebView provider would hand out the service worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** The WebView's cookie store, counting the flushes that write it to disk. */
  @Implements(CookieManager.class)
  public static class Cookies {
    static int flushes;
    private static CookieManager store;

    @Implementation
    protected static CookieManager getInstance() {
      // One manager for all callers, so the app sees the signIn cookie and the flush count is
      // complete.
      if (store == null) {
        store = new RoboCookieManager() {
          @Override public void flush() {
            flushes++;
          }
        };
      }
      return store;
    }
  }

  /** The person has let the app show full-screen calls. */
  @Implements(NotificationManager.class)
  public static class Notices extends ShadowNotificationManager {
    @Implementation
    protected boolean canUseFullScreenIntent() {
      // True so call notices carry a full-screen intent.
      return true;
    }
  }
}
