/*
 * Shows a full-screen incoming-call screen built entirely in code. onCreate loads the saved call
 * data for the intent's callId through NativeCalls.saved and finishes at once if there is none;
 * otherwise it registers itself in NativeCalls.screen, themes the window from a shared preference,
 * and builds a brand row, scrolling caller details and a pinned decline/answer bar. The avatar
 * photo loads on a background thread. A main-thread timer closes the screen when the call's
 * expiresAt passes, and onDestroy cancels that timer.
 */
package com.quatarel.community;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/** Native incoming-call UI. */
public class IncomingCallActivity extends Activity {
  /**
   * Read from the launching intent in onCreate; both button handlers pass it to NativeCalls.
   */
  String callId;
  /**
   * Bound to the main looper so the delayed finish runs on the UI thread; onDestroy clears every
   * callback it holds.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());

  /**
   * Converts dp to pixels by scaling with display density and rounding, e.g. 24 at density 2.75
   * gives 66.
   */
  private int px(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * The int size goes through TextView.setTextSize, which treats it as scaled pixels (sp).
   */
  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  /**
   * The radius is given in dp and converted by px before it is applied.
   */
  private GradientDrawable surface(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(px(radius));
    return drawable;
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    callId = getIntent().getStringExtra("callId");
    // With no saved data, the activity finishes before any window or view setup.
    JSONObject data = NativeCalls.saved(this, callId);
    if (data == null) {
      finish();
      return;
    }
    // A weak reference, so holding the screen here does not keep a destroyed activity in memory.
    NativeCalls.screen = new WeakReference<>(this);
    // The setShowWhenLocked and setTurnScreenOn methods exist from API 27; older releases use the
    // equivalent window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Only the exact value "de" selects German; any other or missing language uses English.
    boolean german = "de".equals(data.optString("language"));
    // If the preference is missing, the default "light" selects the light palette.
    boolean isDark =
        "dark".equals(getSharedPreferences("tb-system-theme", MODE_PRIVATE).getString("theme", "light"));
    int background = Color.parseColor(isDark ? "#0b111d" : "#f4f5f0");
    int foreground = Color.parseColor(isDark ? "#e9eef6" : "#111a33");
    int accentSoft = Color.parseColor(isDark ? "#192236" : "#e8eae3");
    int muted = Color.parseColor(isDark ? "#a7b0c2" : "#5d6677");
    // The content draws behind the system bars; the insets listener below adds their size back as
    // padding.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(background);
    getWindow().setNavigationBarColor(background);
    // Light bar appearance (dark icons) is used with the light palette, so the icons contrast with
    // the bar color set above.
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(!isDark);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(!isDark);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(px(24), px(16), px(24), px(24));
    root.setBackgroundColor(background);
    setContentView(root);
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          Insets safe =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
          // Keeps the base 24/16/24/24 dp padding and adds the bars and cutout on top, e.g. a 24dp
          // top inset at density 2 gives 32 + 48 = 80 px.
          view.setPadding(px(24) + safe.left, px(16) + safe.top, px(24) + safe.right, px(24) + safe.bottom);
          return insets;
        });
    // Asks for an insets pass so the listener runs even if insets were already dispatched.
    ViewCompat.requestApplyInsets(root);

    LinearLayout brand = new LinearLayout(this);
    brand.setGravity(Gravity.CENTER);
    brand.setContentDescription("Talk Biblical");
    // App-icon tile: the logo on a rounded dark background.
    FrameLayout appIcon = new FrameLayout(this);
    appIcon.setBackground(surface(Color.parseColor("#14203e"), 11));
    appIcon.setClipToOutline(true);
    ImageView foregroundFigure = new ImageView(this);
    foregroundFigure.setImageResource(R.drawable.talk_biblical_logo);
    FrameLayout.LayoutParams figureLayout =
        new FrameLayout.LayoutParams(px(34), px(34), Gravity.CENTER);
    appIcon.addView(foregroundFigure, figureLayout);
    LinearLayout.LayoutParams appIconLayout = new LinearLayout.LayoutParams(px(38), px(38));
    appIconLayout.rightMargin = px(8);
    brand.addView(appIcon, appIconLayout);
    LinearLayout wordmark = new LinearLayout(this);
    // The period reports its bottom edge as baseline so it sits on the text baseline.
    wordmark.setGravity(Gravity.TOP);
    // Combined with the dot's getBaseline override, this lines the three wordmark children up on
    // one baseline.
    wordmark.setBaselineAligned(true);
    brand.addView(wordmark);
    TextView talk = text("talk", 20, foreground);
    talk.setTag("call-brand-talk");
    talk.setIncludeFontPadding(false);
    talk.setTypeface(ResourcesCompat.getFont(this, R.font.brand_bold));
    talk.setLetterSpacing(-0.05f);
    wordmark.addView(talk);
    TextView biblical = text("biblical", 20, Color.parseColor("#8cc85d"));
    biblical.setTag("call-brand-biblical");
    biblical.setIncludeFontPadding(false);
    biblical.setTypeface(ResourcesCompat.getFont(this, R.font.brand_medium));
    biblical.setLetterSpacing(-0.05f);
    wordmark.addView(biblical);
    View periodView =
        new View(this) {
          @Override
          public int getBaseline() {
            return getMeasuredHeight();
          }
        };
    periodView.setTag("call-brand-dot");
    periodView.setBackground(surface(Color.parseColor("#8cc85d"), 3));
    LinearLayout.LayoutParams periodLayout = new LinearLayout.LayoutParams(px(5), px(5));
    periodLayout.leftMargin = px(2);
    wordmark.addView(periodView, periodLayout);
    // The brand row is fixed at 38dp, the height of the icon tile.
    root.addView(brand, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, px(38)));

    // The caller details scroll when they don't fit the screen.
    ScrollView contentScroller = new ScrollView(this);
    // Stretches the details column to the viewport height, so its centered gravity centers short
    // content vertically.
    contentScroller.setFillViewport(true);
    contentScroller.setVerticalScrollBarEnabled(false);
    // Zero height with weight 1 gives the scroller all height left between the brand row and the
    // action bar.
    root.addView(
        contentScroller,
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    LinearLayout person = new LinearLayout(this);
    person.setOrientation(LinearLayout.VERTICAL);
    person.setGravity(Gravity.CENTER);
    person.setPadding(0, px(24), 0, px(24));
    contentScroller.addView(person, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    JSONObject call = data.optJSONObject("call");
    JSONObject from = data.optJSONObject("from");
    // Group calls show the call title; one-to-one calls show the caller's name, or "Talk Biblical"
    // when the name is absent.
    String name = call.optBoolean("group") ? call.optString("title") : from.optString("name", "Talk Biblical");
    FrameLayout avatarFrame = new FrameLayout(this);
    avatarFrame.setBackground(surface(accentSoft, 29));
    avatarFrame.setClipToOutline(true);
    person.addView(avatarFrame, new LinearLayout.LayoutParams(px(96), px(96)));
    // Takes the first code point, so a character made of a surrogate pair is not split; "maria"
    // gives "M" and an empty name gives "T".
    TextView avatar = text(name.isEmpty() ? "T" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), 36, Color.parseColor(isDark ? "#a8da84" : "#36602a"));
    avatarFrame.addView(avatar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    ImageView photoView = new ImageView(this);
    photoView.setTag("incoming-call-photo");
    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photoView.setContentDescription(name + " profile picture");
    // The photo view is stacked above the letter; whenever it shows an image, the letter is
    // hidden.
    avatarFrame.addView(photoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    String photo = call.optBoolean("group") ? call.optString("avatar") : from.optString("avatar");
    // A group without an avatar shows the logo instead of an initial.
    if (call.optBoolean("group") && photo.isEmpty()) {
      photoView.setImageResource(R.drawable.talk_biblical_logo);
      avatar.setVisibility(View.GONE);
    }
    // The download runs off the UI thread; a null bitmap leaves the letter visible, and the UI
    // update is skipped once the activity is finishing or destroyed.
    if (!photo.isEmpty()) {
      new Thread(
              () -> {
                Bitmap bitmap = RichNotifications.photo(photo);
                if (bitmap != null) {
                  runOnUiThread(
                      () -> {
                        if (!isFinishing() && !isDestroyed()) {
                          photoView.setImageBitmap(bitmap);
                          avatar.setVisibility(View.GONE);
                        }
                      });
                }
              },
              "incoming-call-avatar")
          .start();
    }

    TextView heading = text(name, 26, foreground);
    // Long names wrap to at most two lines, then end in an ellipsis.
    heading.setMaxLines(2);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    headingLayout.topMargin = px(24);
    person.addView(heading, headingLayout);
    String callLabel =
        german
            ? (call.optBoolean("video") ? "Eingehender Videoanruf" : "Eingehender Sprachanruf")
            : (call.optBoolean("video") ? "Incoming video call" : "Incoming voice call");
    TextView label = text(callLabel, 15, muted);
    LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    labelLayout.topMargin = px(12);
    person.addView(label, labelLayout);

    // The action bar sits outside the scroll view, pinned below the content.
    LinearLayout actions = new LinearLayout(this);
    actions.setTag("incoming-call-actions");
    actions.setGravity(Gravity.CENTER);
    root.addView(actions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(56)));
    Button decline = new Button(this);
    decline.setTag("incoming-call-decline");
    decline.setText(german ? "Ablehnen" : "Decline");
    Button answer = new Button(this);
    answer.setTag("incoming-call-answer");
    answer.setText(german ? "Annehmen" : "Answer");
    // Zero width with weight 1 makes both buttons share the row equally, each with 5dp margins on
    // both sides.
    for (Button button : new Button[] {decline, answer}) {
      button.setAllCaps(false);
      button.setTextSize(16);
      // Removing the state-list animator drops the default press elevation animation.
      button.setStateListAnimator(null);
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
      layout.setMargins(px(5), 0, px(5), 0);
      actions.addView(button, layout);
    }
    decline.setTextColor(foreground);
    decline.setBackground(surface(accentSoft, 16));
    answer.setTextColor(background);
    answer.setBackground(surface(foreground, 16));
    decline.setOnClickListener(
        view -> {
          // The screen is dismissed and finished first; the decline then runs on its own thread
          // with the nonce from the saved data, so it never blocks the UI thread.
          NativeCalls.dismiss(this, callId);
          finish();
          new Thread(() -> NativeCalls.decline(this, callId, data.optString("nonce")), "decline-call").start();
        });
    answer.setOnClickListener(
        view -> {
          // Dismisses, starts the answer intent built from the saved data, then finishes this
          // screen.
          NativeCalls.dismiss(this, callId);
          startActivity(NativeCalls.answerIntent(this, data));
          finish();
        });
    // The delay is expiresAt minus now, clamped at zero: expiry 30000 ms ahead finishes in 30 s,
    // and an absent expiresAt reads as 0, so the screen finishes right away.
    timer.postDelayed(this::finish, Math.max(0, data.optLong("expiresAt") - System.currentTimeMillis()));
  }

  @Override
  public void onDestroy() {
    // Drops the pending finish so it cannot run after the activity is destroyed.
    timer.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
