/*
 * Exposes native Android features to the web layer as the Capacitor plugin "NativeNotifications".
 * Incoming-call methods and answer intents are handed to NativeCalls. The system-bar theme is
 * applied on the UI thread, stored in the "tb-system-theme" preferences and reapplied on every
 * resume. Images are saved by opening the system create-document picker and writing the decoded
 * base64 in the imageSaved callback. Two short sounds play from a SoundPool that the first sound()
 * call builds and handleOnDestroy releases. The remaining methods share text, clear notifications,
 * flush cookies and report capabilities.
 */
package com.quatarel.community;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Window;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "NativeNotifications")
public class NativeNotificationsPlugin extends Plugin {
    /**
     * Holds sample IDs whose load finished with status 0. The load-complete listener fills it and
     * sound() reads it. It is cleared on destroy so IDs from a released pool never count as ready.
     */
    private final Set<Integer> ready = ConcurrentHashMap.newKeySet();
    /**
     * Built lazily by initializeSounds and released in handleOnDestroy; null means there is no
     * pool yet.
     */
    private SoundPool sounds;
    /**
     * Holds the sample ID from SoundPool.load, which returns 0 on failure. Until loading happens
     * it is 0, and 0 never appears in ready.
     */
    private int received;
    private int read;

    /**
     * Sends "callAction" with an empty payload. The details are read separately through
     * takeCallAction from the activity's current intent.
     */
    void callActionAvailable() {
        notifyListeners("callAction", new JSObject());
    }

    @PluginMethod
    public void takeCallAction(PluginCall call) {
        // Any exception from NativeCalls.takeAction or from the JSON conversion rejects with "Call
        // unavailable".
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(NativeCalls.takeAction(getActivity())));
            } catch (Exception error) {
                call.reject("Call unavailable", error);
            }
        });
    }

    @PluginMethod
    public void dismissIncomingCall(PluginCall call) {
        // A missing id becomes the empty string and is passed to NativeCalls.dismiss unchanged.
        String id = call.getString("id", "");
        getActivity().runOnUiThread(() -> {
            NativeCalls.dismiss(getContext(), id);
            call.resolve();
        });
    }

    @PluginMethod
    public void presentIncomingCall(PluginCall call) {
        String id = call.getString("id", "");
        String recipient = call.getString("recipient", "");
        // Runs off the UI thread. The call resolves once loadAndShow returns, whatever its
        // outcome. The final true separates this path from the push service, which passes false.
        new Thread(() -> {
            NativeCalls.loadAndShow(getContext(), id, recipient, true);
            call.resolve();
        }, "incoming-call").start();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Only answer intents replace the activity's intent, so the later getActivity() read in
        // takeCallAction sees this one. Other intents are left to the superclass.
        if (NativeCalls.ANSWER.equals(intent.getAction())) {
            getActivity().setIntent(intent);
            callActionAvailable();
        }
    }

    /**
     * On MainActivity the work is deferred through whenAppVisible; on any other activity it runs
     * at once.
     */
    private void applyAppTheme(String theme, String status, String navigation, String background) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.whenAppVisible(() -> applyVisibleTheme(theme, status, navigation, background));
        } else {
            applyVisibleTheme(theme, status, navigation, background);
        }
    }

    private void applyVisibleTheme(String theme, String status, String navigation, String background) {
        // Any value other than "dark" is treated as light.
        boolean dark = "dark".equals(theme);
        Window window = getActivity().getWindow();
        // Color.parseColor throws IllegalArgumentException on malformed input. Callers either
        // check the #RRGGBB form first or catch RuntimeException.
        int surface = Color.parseColor(background);
        window.getDecorView().setBackgroundColor(surface);
        // The webview is painted with the same surface colour as the window. This step is skipped
        // while the bridge or its webview is unavailable.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(surface);
        }
        window.setStatusBarColor(Color.parseColor(status));
        window.setNavigationBarColor(Color.parseColor(navigation));
        // The contrast-enforcement setters exist from Android 10 (Q). Turning them off stops the
        // system from adding a scrim over the chosen bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // A light appearance means dark icons. Theme "dark" gives false here, so the icons are
        // light on a dark bar.
        bars.setAppearanceLightStatusBars(!dark);
        bars.setAppearanceLightNavigationBars(!dark);
    }

    @PluginMethod
    public void setAppTheme(PluginCall call) {
        String theme = call.getString("theme", "light");
        String status = call.getString("statusColor", "");
        String navigation = call.getString("navigationColor", "");
        String background = call.getString("backgroundColor", "");
        // The theme must be exactly "light" or "dark". Each colour must be "#" plus six hex
        // digits: "#1A2b3C" passes, while "#fff" fails. An omitted colour defaults to "" and is
        // rejected.
        if (!("light".equals(theme) || "dark".equals(theme))
            || !status.matches("#[a-fA-F0-9]{6}")
            || !navigation.matches("#[a-fA-F0-9]{6}")
            || !background.matches("#[a-fA-F0-9]{6}")) {
            call.reject("Invalid app theme");
            return;
        }
        // The preferences are written only if applyAppTheme returns normally; apply() then saves
        // them asynchronously.
        getActivity().runOnUiThread(() -> {
            try {
                applyAppTheme(theme, status, navigation, background);
                getContext().getSharedPreferences("tb-system-theme", Context.MODE_PRIVATE)
                    .edit()
                    .putString("theme", theme)
                    .putString("status", status)
                    .putString("navigation", navigation)
                    .putString("background", background)
                    .apply();
                call.resolve();
            } catch (RuntimeException error) {
                call.reject("Could not apply app theme", error);
            }
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        SharedPreferences saved = getContext().getSharedPreferences("tb-system-theme", Context.MODE_PRIVATE);
        // Nothing is reapplied until setAppTheme has stored a theme once. The fallback colours
        // below matter only if a single key is absent.
        if (!saved.contains("theme")) return;
        getActivity().runOnUiThread(() -> {
            try {
                applyAppTheme(
                    saved.getString("theme", "light"),
                    saved.getString("status", "#f4f5f0"),
                    saved.getString("navigation", "#f4f5f0"),
                    saved.getString("background", "#f4f5f0")
                );
            } catch (RuntimeException ignored) {}
        });
    }

    @PluginMethod
    public void saveImage(PluginCall call) {
        String mime = call.getString("mime", "image/jpeg");
        String data = call.getString("data", "");
        // The limit is on the base64 text, not the bytes. 29360128 characters is 28 MiB of text,
        // which decodes to about 21 MiB (three bytes per four characters).
        if (!mime.matches("image/(jpeg|png|webp|gif)") || data.length() > 29360128) {
            call.reject("Unsupported image");
            return;
        }
        // EXTRA_TITLE only suggests a file name; the user still picks the destination in the
        // picker.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, call.getString("name", "photo.jpg"));
        getActivity().runOnUiThread(() -> {
            try {
                // The bridge keeps the call and routes the result to imageSaved by name. That is
                // why the image data is read again there from the same call.
                startActivityForResult(call, intent, "imageSaved");
            } catch (RuntimeException error) {
                call.reject("Could not open Save", error);
            }
        });
    }

    @ActivityCallback
    private void imageSaved(PluginCall call, ActivityResult result) {
        // Without the saved call there is nothing to resolve or write.
        if (call == null) return;
        // A cancelled picker or a missing URI resolves with no payload, exactly as a successful
        // save does.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve();
            return;
        }
        Uri uri = result.getData().getData();
        // Decoding and writing run off the UI thread. A malformed base64 string makes
        // Base64.decode throw IllegalArgumentException, which ends in a rejection.
        new Thread(() -> {
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("No output stream");
                output.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not save picture", error);
            }
        }).start();
    }

    /**
     * Returns true as soon as a pool exists, even if a load later fails. Such a failure shows only
     * as a missing entry in ready. Loading is asynchronous, so the call that creates the pool can
     * find nothing ready yet.
     */
    private boolean initializeSounds() {
        if (sounds != null) return true;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // With one stream, a new play can cut off the one already sounding.
            sounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
            // Status 0 means the sample loaded successfully.
            sounds.setOnLoadCompleteListener((pool, id, status) -> {
                if (status == 0) ready.add(id);
            });
            received = sounds.load(getContext(), R.raw.tb_received, 1);
            read = sounds.load(getContext(), R.raw.tb_read, 1);
            return true;
        } catch (RuntimeException error) {
            // A partly built pool is released and the field reset, so a later call can retry from
            // scratch.
            if (sounds != null) sounds.release();
            sounds = null;
            return false;
        }
    }

    @PluginMethod
    public void sound(PluginCall call) {
        // There is no default, so a missing "sound" is null. Null matches neither name below.
        String kind = call.getString("sound");
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("played", false);
            try {
                if (!initializeSounds()) {
                    call.resolve();
                    return;
                }
                AudioManager audio = getContext().getSystemService(AudioManager.class);
                NotificationManager notifications = getContext().getSystemService(NotificationManager.class);
                // An unknown or null kind maps to 0, which is never in ready, so nothing plays.
                int id = "received".equals(kind) ? received : "read".equals(kind) ? read : 0;
                // Play only when focused, audible and not silenced by Do Not Disturb
                if (sounds != null
                    && ready.contains(id)
                    && getActivity().hasWindowFocus()
                    && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
                    && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
                    && notifications.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    // play returns a stream ID, or 0 on failure. The arguments give full left and
                    // right volume, priority 1, no loop and normal rate.
                    result.put("played", sounds.play(id, 1, 1, 1, 0, 1) != 0);
                }
            } catch (RuntimeException ignored) {}
            // "ready" is true only when both samples have loaded, whether or not this call played.
            // If the pool could not be built, the call resolves earlier with no payload.
            result.put("ready", ready.contains(received) && ready.contains(read));
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // The pool is nulled after release so initializeSounds builds a fresh one later.
        if (sounds != null) {
            sounds.release();
            sounds = null;
        }
        ready.clear();
    }

    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        getActivity().runOnUiThread(() -> {
            try {
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
                // The chooser is shown with an empty title.
                getActivity().startActivity(Intent.createChooser(send, ""));
                call.resolve();
            } catch (RuntimeException error) {
                call.reject("Could not open sharing", error);
            }
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Runs on the calling thread. cancelAll then removes every notification this app has
        // posted, after NativeCalls.clear has run.
        NativeCalls.clear(getContext());
        getContext().getSystemService(NotificationManager.class).cancelAll();
        call.resolve();
    }

    @PluginMethod
    public void persistSession(PluginCall call) {
        try {
            // Writes the in-memory cookies to persistent storage.
            CookieManager.getInstance().flush();
            call.resolve();
        } catch (RuntimeException error) {
            call.reject("Could not save the session cookie", error);
        }
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        try {
            // A failure while setting up channels does not block the reply; "richNotifications" is
            // always reported as true.
            RichNotifications.channels(getContext());
        } catch (RuntimeException ignored) {}
        JSObject result = new JSObject();
        result.put("richNotifications", true);
        // The "target" extra is handed over once. It is removed after reading, so a later
        // capabilities call on the same intent omits it.
        String target = getActivity().getIntent().getStringExtra("target");
        if (target != null) {
            result.put("target", target);
            getActivity().getIntent().removeExtra("target");
        }
        call.resolve(result);
    }
}
