/*
 * Takes a typed reply from a notification action and passes the trimmed text, together with the
 * chat id, to NetworkTask on a worker thread. goAsync keeps the broadcast open while that thread
 * runs.
 */
package com.evviria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.bridge.NetworkTask;

public final class ReplyReceiver extends BroadcastReceiver {
    public static final int DEFAULT = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String chat = intent.getStringExtra("chat");
        if (results == null || chat == null) return;
        CharSequence reply = results.getCharSequence("balasan");
        String text = reply == null ? "" : reply.toString().trim();
        // Intents without results or a chat id send nothing, and neither do blank or
        // whitespace-only replies.
        if (text.isEmpty()) return;
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(new NetworkTask(chat, text, app, pending, 1)).start();
    }
}
