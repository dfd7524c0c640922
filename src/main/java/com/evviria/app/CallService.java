/*
 * Foreground service that keeps an ongoing call notification posted, built from the caller name
 * and start time in its start intent. Each start command rebuilds and posts the notification, and
 * onDestroy removes it.
 */
package com.evviria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.bridge.NotificationHelper;

public final class CallService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent the name is empty and the start time is now; an intent without a name
        // extra yields null.
        String name = intent == null ? "" : intent.getStringExtra("name");
        long since = intent == null
            ? System.currentTimeMillis()
            : intent.getLongExtra("since", System.currentTimeMillis());
        try {
            Notification notification = NotificationHelper.buildCallNotification(this, name, since);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(4402, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                // Id 4402 keeps this notification apart from the ring notification, which uses
                // 4401.
                startForeground(4402, notification);
            }
        } catch (Exception ignored) {
            // If building the notification or going foreground throws, the service stops instead
            // of running without its notification.
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
