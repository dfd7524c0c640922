/*
 * Rings for one incoming call at a time. A start intent records the call in static fields and
 * posts the call notification as a foreground service. It then plays a looping ringtone and
 * vibration according to the ringer mode and sets a 35 s timeout on the main-thread handler. A
 * RING_STOP or null intent undoes all of this, and stopRingingFor is how other components request
 * that stop for a given call.
 */
package com.evviria.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

import app.tasks.AnimationEndTask;

import app.bridge.NotifyImageTask;
import app.bridge.NotificationChannels;
import app.bridge.NotificationHelper;

public final class RingService extends Service {
    public MediaPlayer ringtonePlayer;
    public Vibrator vibrator;
    /**
     * Timeouts are posted to this main-thread handler, so removeCallbacksAndMessages(null) cancels
     * any pending one.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Call that is ringing now and its caller's avatar URL.
    public static String currentCallId = "";
    /**
     * The statics outlive the service instance. currentCallId is cleared on stop, while
     * currentAvatarUrl keeps its last value until the next ring.
     */
    public static String currentAvatarUrl = "";

    // Stops ringing for the given call (null or empty = any call): stops the
    // service, cancels the call notification and closes the incoming call screen.
    public static void stopRingingFor(Context context, String callId) {
        // Example: while c7 rings, a request for c5 is ignored, while c7, null or empty go ahead.
        if (callId != null && !callId.isEmpty() && !callId.equals(currentCallId)) return;
        try {
            // Starting the service can throw, for example when background starts are not allowed;
            // the exception is swallowed so the notification and screen are still cleared.
            context.startService(new Intent(context, RingService.class).setAction("com.evviria.app.RING_STOP"));
        } catch (Exception ignored) {}
        NotificationManagerCompat.from(context).cancel(null, 4401);
        IncomingCallActivity activity = IncomingCallActivity.current.get();
        if (activity != null) activity.runOnUiThread(new AnimationEndTask(2, activity));
    }

    /**
     * Releases the player so the next ring creates a new one; the field is nulled, so a second
     * call skips the player part.
     */
    public final void stopRinging() {
        if (ringtonePlayer != null) {
            try { ringtonePlayer.stop(); } catch (Exception ignored) {}
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (vibrator != null) vibrator.cancel();
    }

    @Override
    public final void onDestroy() {
        stopRinging();
        // Drops any pending timeout so it cannot run after the service is gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stop request or no intent: stop everything.
        if (intent == null || "com.evviria.app.RING_STOP".equals(intent.getAction())) {
            mainHandler.removeCallbacksAndMessages(null);
            stopRinging();
            // Clearing the id makes IncomingCallActivity reject any later intent for this call.
            currentCallId = "";
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            // Also cancels 4401 in case that notification was posted directly rather than as the
            // foreground notification.
            NotificationManagerCompat.from(this).cancel(null, 4401);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String callId = intent.getStringExtra("call");
        String caller = intent.getStringExtra("caller");
        String callUrl = intent.getStringExtra("url");
        String avatarUrl = intent.getStringExtra("avatar");
        // Replace whatever was ringing before.
        stopRinging();
        // Set before the notification goes up, so the call screen and stopRingingFor compare
        // against the new call.
        currentCallId = callId == null ? "" : callId;
        currentAvatarUrl = avatarUrl == null ? "" : avatarUrl;

        Notification notification = NotificationHelper.buildIncomingCallNotification(this, callId, caller, callUrl, null);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(4401, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(4401, notification);
            }
        } catch (Exception denied) {
            // Not allowed to run in the foreground: post the call notification on its own.
            notification = NotificationHelper.buildIncomingCallNotification(this, callId, caller, callUrl, null);
            // currentCallId stays set on this path, so the call screen still accepts this call
            // after the service stops.
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try { manager.notify(4401, notification); } catch (SecurityException ignored) {}
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Ring tone only in normal mode; vibration in normal and vibrate mode.
        int ringer = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        if (ringer != AudioManager.RINGER_MODE_SILENT) {
            if (ringer == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    ringtonePlayer = new MediaPlayer();
                    ringtonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                    ringtonePlayer.setDataSource(this, NotificationHelper.rawUri(this, R.raw.nada_dering));
                    ringtonePlayer.setLooping(true);
                    // prepare runs synchronously on the bundled raw resource. Any failure leaves
                    // ringtonePlayer null, so only vibration remains.
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                } catch (Exception ignored) { ringtonePlayer = null; }
            }
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Values in ms, starting at once: buzz 900, pause 700, buzz 900, pause 1500, a
                // 4000 ms cycle. Before API 26 the second argument 0 repeats the pattern from its
                // start.
                long[] pattern = new long[] { 0, 900, 700, 900, 1500 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(NotificationChannels.createVibrationPattern(pattern));
                else vibrator.vibrate(pattern, 0);
            }
        }
        // Fetch the caller's avatar in the background.
        new Thread(new NotifyImageTask(this, avatarUrl, callId, caller, callUrl)).start();
        // Time out the ring after 35 seconds.
        mainHandler.removeCallbacksAndMessages(null);
        // Clearing the handler first means a new start replaces the old deadline, so each call
        // gets a full 35000 ms.
        mainHandler.postDelayed(new AnimationEndTask(4, this), 35000L);
        // Not sticky, so if the process is killed the system does not restart the service and
        // ringing does not resume.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
