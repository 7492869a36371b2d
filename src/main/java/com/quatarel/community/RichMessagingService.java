/*
 * Routes incoming push messages by their data fields. Call-ended and call-handled messages dismiss
 * the call. Call messages go to NativeCalls. Plain messages fall back to the standard handling.
 * Rich messages ("rich" equal to "1") are fetched from the server and shown only if the fetched
 * recipient matches the pushed one.
 */
package com.quatarel.community;

import android.net.Uri;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class RichMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String callId = message.getData().get("callId");
        String type = message.getData().get("type");
        // A dismissal with no callId is dropped; it never reaches the other branches either way.
        if ("call-ended".equals(type) || "call-handled".equals(type)) {
            if (callId != null) NativeCalls.dismiss(this, callId);
            return;
        }
        // Call messages are handled even in the foreground, because this check comes before the
        // foreground return.
        if ("call".equals(message.getData().get("kind"))) {
            NativeCalls.loadAndShow(this, callId, message.getData().get("recipient"), false);
            return;
        }
        // No system notice while the app is in the foreground
        if (MainActivity.isForeground) return;
        if (!"1".equals(message.getData().get("rich"))) {
            super.onMessageReceived(message);
            return;
        }
        try {
            String id = message.getData().get("notificationId");
            JSONObject data = RichNotifications.request("/api/native-notifications/" + Uri.encode(id), null);
            // A missing recipient in the response reads as "". It must equal the pushed recipient
            // exactly, or nothing is shown.
            if (!data.optString("recipient").equals(message.getData().get("recipient"))) return;
            RichNotifications.show(this, data);
        } catch (Exception error) {
            Log.w("QuataRel", "Notification could not be loaded");
        }
    }
}
