/*
 * Handles call actions from notifications. A hang-up broadcast ends the voice call through the
 * live main activity, or stops CallService directly when no activity is alive. Any other broadcast
 * silences ringing for the call id in its extras. When that id is present, it is also handed to
 * BackgroundTask on a worker thread.
 */
package com.evviria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.BackgroundTask;

import app.bridge.MainActivityTask;

public final class CallActionReceiver extends BroadcastReceiver {
    public static final int DEFAULT = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Akhiri panggilan voice yang sedang terkoneksi.
        if ("com.evviria.app.CALL_HANGUP".equals(intent.getAction())) {
            // MainActivity.instance is a weak reference, so get() returns null once the activity
            // has been collected.
            MainActivity activity = MainActivity.instance.get();
            if (activity != null) {
                activity.runOnUiThread(new MainActivityTask(activity, 0));
            } else {
                context.stopService(new Intent(context, CallService.class));
            }
            return;
        }
        String callId = intent.getStringExtra("call");
        // Stop ringing first, then report the call in the background.
        RingService.stopRingingFor(context, callId);
        if (callId == null || callId.isEmpty()) return;
        // goAsync lets onReceive return while the broadcast stays open, and the pending result is
        // passed to the worker thread's task.
        BroadcastReceiver.PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(new BackgroundTask(app, callId, pending, 4)).start();
    }
}
