package com.quatarel.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the decline broadcast for an incoming call and sends the decline in the background. */
public class IncomingCallAction extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("callId");
    String nonce = intent.getStringExtra("nonce");
    if (id == null) {
      return;
    }
    // goAsync keeps the broadcast alive past onReceive; the finally block must call finish even if
    // the decline throws, or the pending result is never released.
    PendingResult result = goAsync();
    new Thread(
            () -> {
              try {
                NativeCalls.decline(context, id, nonce);
              } finally {
                result.finish();
              }
            },
            "decline-call")
        .start();
  }
}
