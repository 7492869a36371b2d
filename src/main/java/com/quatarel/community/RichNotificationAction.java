/*
 * Handles a notification action button by posting the action to the server on a background thread
 * and then cancelling that notification. goAsync keeps the broadcast alive until finish runs in
 * the finally block.
 */
package com.quatarel.community;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

public class RichNotificationAction extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The pending result must be finished on every path, including the early return for an
        // empty reply.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("data"));
                JSONObject body = new JSONObject().put("action", intent.getAction());
                if ("reply".equals(intent.getAction())) {
                    Bundle input = RemoteInput.getResultsFromIntent(intent);
                    CharSequence text = input == null ? null : input.getCharSequence("reply");
                    // A blank reply sends nothing and reports no failure.
                    if (text == null || text.toString().trim().isEmpty()) return;
                    body.put("body", text.toString());
                }
                RichNotifications.request("/api/notification-actions/" + Uri.encode(data.getString("notificationId")), body);
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                // The notification is cancelled by the tag in "target" with id 1, so it must have
                // been posted with that same pair.
                manager.cancel(data.getString("target"), 1);
            } catch (Exception ignored) {
                // On any error the "data" extra is parsed again for RichNotifications.failure. If
                // that parse also fails, the error is silently dropped.
                try {
                    RichNotifications.failure(context, new JSONObject(intent.getStringExtra("data")));
                } catch (Exception ignoredAgain) {}
            } finally {
                result.finish();
            }
        }, "notification-action").start();
    }
}
