/*
 * Stand-in for the Firebase Cloud Messaging service base class. A start intent with the NEW_TOKEN
 * action hands its "token" extra to onNewToken; any other start intent is a push whose extras
 * become a PushMessage for onMessageReceived, which runs off the main thread as the real client
 * does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import core.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public abstract void onMessageReceived(PushMessage message);

    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
        } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            stopSelf(startId);
        } else {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            new Thread(() -> {
                onMessageReceived(new PushMessage(extras));
                stopSelf(startId);
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
