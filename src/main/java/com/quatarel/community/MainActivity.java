/*
 * Hosts the app's web view in a Capacitor bridge activity and keeps Android's native splash screen
 * up until the page has drawn real content. onCreate installs the splash and a web view listener.
 * When a page commits, a style rule hides the web opening element, and checkStartupTheme polls the
 * page every 100 ms until content is there. It then runs any deferred update and removes the
 * splash once the next frame is drawn. Lifecycle callbacks maintain the static isForeground flag
 * and the weak current reference that NativeCalls uses to hand calls to the open page.
 */
package com.quatarel.community;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
  /**
   * Volatile so that reads from any thread see the latest lifecycle write; it is true only from
   * onResume until onPause or onStop.
   */
  static volatile boolean isForeground = false;

  /**
   * Refers to the most recently resumed instance and is replaced on each onResume but never
   * cleared; being weak, it lets a finished activity be collected.
   */
  private static WeakReference<MainActivity> current = new WeakReference<>(null);
  /**
   * Set once the first frame after startup content is drawn; the splash exit listener reads it to
   * choose between removing the splash at once and keeping it.
   */
  private volatile boolean pageVisible = false;
  private SplashScreenViewProvider nativeSplash;
  /**
   * Stays true until the startup check finds page content; while it is true, whenAppVisible stores
   * updates instead of running them.
   */
  private boolean startupTheme = true;
  /**
   * Makes polling start only on the first page commit, not again on later navigations.
   */
  private boolean themeCheckStarted = false;
  /**
   * Holds a single deferred update, so a newer one replaces an older one.
   */
  private Runnable pendingTheme;
  private final Handler startupHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs on the UI thread of the last resumed activity and does nothing if there is none or its
   * bridge is not built yet. Lookup or cast failures are swallowed, so callers outside the
   * activity are never interrupted.
   */
  static void notifyCallAction() {
    MainActivity activity = current.get();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (activity.bridge == null) return;
      try {
        PluginHandle notifications = activity.bridge.getPlugin("NativeNotifications");
        if (notifications != null) ((NativeNotificationsPlugin) notifications.getInstance()).callActionAvailable();
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Runs update now, or after the startup check succeeds if it is still pending; a second call
   * made before then replaces the first.
   */
  void whenAppVisible(Runnable update) {
    if (startupTheme) pendingTheme = update;
    else update.run();
  }

  private void checkStartupTheme(final WebView webView) {
    if (!startupTheme || isFinishing() || isDestroyed()) return;
    // The script reports content when a root element has a child and no app-opening element
    // remains; without a root, the document must be complete and its body must have a child. The
    // boolean comes back as the text true or false.
    webView.evaluateJavascript(
      "(()=>{const root=document.getElementById('root');return root?"
        + "!!(root.firstElementChild&&!document.getElementById('app-opening')):"
        + "document.readyState==='complete'&&!!document.body?.firstElementChild;})()",
      result -> {
        // The script result can arrive after the activity has begun finishing.
        if (isFinishing() || isDestroyed()) return;
        if ("true".equals(result)) {
          // Cleared before the pending update runs, so any whenAppVisible call made inside it runs
          // at once instead of being stored again.
          startupTheme = false;
          if (pendingTheme != null) {
            Runnable update = pendingTheme;
            pendingTheme = null;
            update.run();
          }
          // This fires only after the current page state is drawn, so the splash stays up until
          // the content frame is on screen and not just in the DOM.
          webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
              pageVisible = true;
              // If the system has not reached the exit animation yet, nativeSplash is still null;
              // the exit listener then removes the splash itself because pageVisible is now true.
              if (nativeSplash != null) {
                nativeSplash.remove();
                nativeSplash = null;
              }
            }
          });
        } else {
          // Retries with no upper limit and stops only on success or once the activity is
          // finishing or destroyed.
          startupHandler.postDelayed(() -> checkStartupTheme(webView), 100);
        }
      }
    );
  }

  @Override public void onDestroy() {
    // Drops queued retries so that no check runs against a destroyed web view.
    startupHandler.removeCallbacksAndMessages(null);
    pendingTheme = null;
    super.onDestroy();
  }

  @Override public void onResume() {
    super.onResume();
    isForeground = true;
    current = new WeakReference<>(this);
    // Moves any showing call notification into the pending slot before notifyCallAction lets the
    // page collect it.
    NativeCalls.foreground(this);
    notifyCallAction();
  }

  @Override public void onStop() {
    isForeground = false;
    super.onStop();
  }

  @Override public void onPause() {
    isForeground = false;
    if (bridge != null) {
      try {
        // Writes session cookies to storage while backgrounding; a failure is only logged.
        CookieManager.getInstance().flush();
      } catch (RuntimeException error) {
        Log.w("QuataRel", "Session cookie could not be flushed");
      }
    }
    super.onPause();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Keep Android's native splash in place until the web page has rendered its shell.
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // Whichever happens last, this listener or the visual state callback, removes the splash.
    splashScreen.setOnExitAnimationListener((SplashScreenViewProvider splashScreenView) -> {
      if (pageVisible) splashScreenView.remove();
      else nativeSplash = splashScreenView;
    });
    // The plugin and listener are registered before super.onCreate, which builds the bridge from
    // bridgeBuilder.
    registerPlugin(NativeNotificationsPlugin.class);
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override public void onPageCommitVisible(WebView webView, String url) {
        // Hide the web opening screen, then wait for the page content before removing the native splash.
        webView.evaluateJavascript(
          "(()=>{if(!document.getElementById('android-native-startup')){const style=document.createElement('style');style.id='android-native-startup';style.textContent='#app-opening{display:none!important}';document.head.appendChild(style);}})()",
          ignored -> {
            // The hiding style is injected on every commit, but the content check starts only
            // once.
            if (!themeCheckStarted) {
              themeCheckStarted = true;
              checkStartupTheme(webView);
            }
          }
        );
      }

      // Returning true marks the renderer loss as handled. The dead web view is detached and
      // destroyed, and the activity is recreated on the next main-loop turn to get a fresh one.
      @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        Log.w("QuataRel", "Recovering web renderer; crashed=" + detail.didCrash());
        if (webView.getParent() instanceof ViewGroup) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        new Handler(Looper.getMainLooper()).post(MainActivity.this::recreate);
        return true;
      }
    });
    // The opening colour goes on the window before super.onCreate, and on the decor, web view and
    // bars after it, so no other colour shows between the splash and the page.
    int opening = ContextCompat.getColor(this, R.color.quatarel_opening);
    getWindow().setBackgroundDrawable(new ColorDrawable(opening));
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setBackgroundColor(opening);
    if (bridge != null && bridge.getWebView() != null) bridge.getWebView().setBackgroundColor(opening);
    getWindow().setStatusBarColor(opening);
    getWindow().setNavigationBarColor(opening);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Turns off the system contrast scrim so the bars show exactly the opening colour.
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    boolean dark = (getResources().getConfiguration().uiMode
      & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Light mode gets dark bar icons and dark mode gets light ones.
    bars.setAppearanceLightStatusBars(!dark);
    bars.setAppearanceLightNavigationBars(!dark);
    // Back always goes to the web history and this callback stays enabled, so back never finishes
    // the activity from here.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (bridge != null && bridge.getWebView() != null) {
          bridge.getWebView().evaluateJavascript("window.history.back();", null);
        }
      }
    });
  }
}
