/*
 * Turns each push into one of four outcomes, chosen by its kind value. A chat push becomes a chat
 * notification, call_end stops ringing, and call starts RingService and reports ringing to the
 * server; anything else becomes a general notification. The data map is built from the raw bundle
 * at most once per message and stored back on it. Chat, call and general pushes are dropped while
 * MainActivity is in the foreground, chat and general ones also when notifications are off,
 * while call_end always acts. A refreshed token is saved to preferences and passed to a live main
 * activity.
 */
package com.evviria.app;

import app.actions.UiRequest;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Build;

import android.util.ArrayMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import core.PushMessage;

import app.bridge.JsBridgeTask;
import app.bridge.NetUtil;
import app.bridge.NotificationHelper;

// Firebase Cloud Messaging service: handles data messages (chat, calls and
// general notifications) and token refresh.
public final class MessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(PushMessage message) {
        // Build the data map from the bundle once, leaving out Firebase's own keys.
        if (message.data == null) {
            Map<String, String> mutableDataPayload = new ArrayMap<>();
            BaseBundle bundlePayload = message.bundle;
            // Only String values are kept; e.g. keys from, google.sent_time, kind=chat and chat=12
            // become just kind=chat and chat=12.
            for (String key : bundlePayload.keySet()) {
                Object value = bundlePayload.get(key);
                if (value instanceof String) {
                    String stringPayload = (String) value;
                    if (key.startsWith("google.")
                            || key.startsWith("gcm.")
                            || key.equals("from")
                            || key.equals("message_type")
                            || key.equals("collapse_key")) {
                        continue;
                    }
                    mutableDataPayload.put(key, stringPayload);
                }
            }
            // Stored back on the message, so later reads of message.data skip this loop.
            message.data = mutableDataPayload;
        }
        Map<String, String> data = message.data;
        String type = (String) data.getOrDefault("kind", null);
        // A missing kind becomes empty and falls through to the default branch as a general
        // notification.
        if (type == null) type = "";
        // While the app is in the foreground, chat, call and general messages are left to it.
        boolean inForeground = MainActivity.inForeground;
        String title;
        String body;
        String url;
        String chat;
        String sender;
        String conv;
        String tag;
        String avatarUrl;
        switch (type) {
            case "chat":
                if (inForeground) return;
                // Each field falls back to empty, so the helpers below are never passed null.
                chat = (String) data.getOrDefault("chat", null);
                chat = chat == null ? "" : chat;
                sender = (String) data.getOrDefault("sender", null);
                sender = sender == null ? "" : sender;
                body = (String) data.getOrDefault("body", null);
                body = body == null ? "" : body;
                conv = (String) data.getOrDefault("conv", null);
                conv = conv == null ? "" : conv;
                url = (String) data.getOrDefault("url", null);
                url = url == null ? "" : url;
                avatarUrl = (String) data.getOrDefault("avatar", null);
                avatarUrl = avatarUrl == null ? "" : avatarUrl;
                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
                // Channels are created before anything is posted, since on API 26+ a notification
                // sent to a missing channel is not shown.
                NotificationHelper.createChannels(this);
                {
                    // FirebaseMessagingService calls this method off the main thread, so the
                    // avatar fetch runs inline.
                    Bitmap avatar = NetUtil.fetchBitmap(avatarUrl);
                    // The message is added to the chat's history first, then the notification for
                    // that chat is shown.
                    NotificationHelper.appendHistory(this, chat, sender, body, false);
                    NotificationHelper.showChatNotification(this, chat, conv, url, avatar, false);
                }
                break;
            case "call_end":
                tag = (String) data.getOrDefault("call", null);
                tag = tag == null ? "" : tag;
                // Runs even in the foreground. An empty call id stops whatever is ringing, and an
                // id other than the ringing one is ignored.
                RingService.stopRingingFor(this, tag);
                break;
            case "call":
                if (inForeground) return;
                String at = (String) data.getOrDefault("at", null);
                at = at == null ? "" : at;
                // Skip ring pushes older than 35 seconds.
                long atMs = 0;
                try { atMs = Long.parseLong(at); } catch (Exception ignored) {}
                // A missing or unparsable at leaves 0, which skips the age check. Example:
                // at=1000000 with now at 1040000 gives 40000 ms, so the push is dropped; 35 s
                // matches RingService's ring timeout.
                if (atMs > 0 && System.currentTimeMillis() - atMs > 35000L) return;
                String callId = (String) data.getOrDefault("call", null);
                callId = callId == null ? "" : callId;
                String caller = (String) data.getOrDefault("title", null);
                caller = caller == null ? "" : caller;
                String avatar = (String) data.getOrDefault("avatar", null);
                avatar = avatar == null ? "" : avatar;
                String callUrl = (String) data.getOrDefault("url", null);
                callUrl = callUrl == null ? "" : callUrl;
                // RingService treats any action other than RING_STOP as a start and reads the
                // call, caller, avatar and url extras.
                Intent ring = new Intent(this, RingService.class)
                    .setAction("com.evviria.app.RING_START")
                    .putExtra("call", callId)
                    .putExtra("caller", caller)
                    .putExtra("avatar", avatar)
                    .putExtra("url", callUrl);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 a background app must start it as a foreground service, and
                        // RingService then has to call startForeground within the system's time
                        // limit.
                        startForegroundService(ring);
                    } else {
                        startService(ring);
                    }
                } catch (Exception serviceFailure) {
                    // The ring service could not start: post the call notification directly.
                    callId = (String) data.getOrDefault("call", null);
                    callId = callId == null ? "" : callId;
                    caller = (String) data.getOrDefault("title", null);
                    caller = caller == null ? "" : caller;
                    callUrl = (String) data.getOrDefault("url", null);
                    callUrl = callUrl == null ? "" : callUrl;
                    Notification fallback = NotificationHelper.buildIncomingCallNotification(this, callId, caller, callUrl, null);
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                    // shade is opened.
                    fallback.flags |= Notification.FLAG_INSISTENT;
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 4401 is the ring notification id, so the cancel in stopRingingFor also
                    // removes this fallback.
                    try { manager.notify(4401, fallback); } catch (SecurityException ignored) {}
                }
                // Tell the server that the call is ringing here.
                String ringingCallId = (String) data.getOrDefault("call", null);
                // Sent whether or not the service started; e.g. call id ab12 gives
                // /api/v1/app/calls/AB12/ringing. Locale.ROOT keeps the upper-casing independent
                // of the device language.
                String path = "/api/v1/app/calls/"
                    + (ringingCallId == null ? "" : ringingCallId).toUpperCase(Locale.ROOT)
                    + "/ringing";
                ExecutorService executor = NetUtil.IO_EXECUTOR;
                Context appContext = getApplicationContext();
                // Runs on the shared IO executor with the application context, which lives as long
                // as the process.
                executor.execute(new UiRequest(appContext, path, 7));
                break;
            default:
                if (inForeground) return;
                title = (String) data.getOrDefault("title", null);
                title = title == null ? "" : title;
                body = (String) data.getOrDefault("body", null);
                body = body == null ? "" : body;
                url = (String) data.getOrDefault("url", null);
                url = url == null ? "" : url;
                tag = (String) data.getOrDefault("tag", null);
                tag = tag == null ? "" : tag;
                avatarUrl = (String) data.getOrDefault("avatar", null);
                avatarUrl = avatarUrl == null ? "" : avatarUrl;
                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
                NotificationHelper.createChannels(this);
                // Pushes with the same tag share an id, so a newer one replaces the older; all
                // untagged pushes also share a single id.
                int notificationId = tag.hashCode();
                Bitmap largeIcon = NetUtil.fetchBitmap(avatarUrl);
                // On API 26+ sound, vibration and importance come from the notif_v1 channel; the
                // builder values below take effect on older releases.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notif_v1");
                builder.setSmallIcon(R.drawable.ic_stat_evviria);
                builder.setColor(0xFF123C32);
                builder.setContentTitle(title);
                builder.setContentText(body);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                // Auto-cancel removes the notification once it is tapped.
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setCategory(Notification.CATEGORY_SOCIAL);
                builder.setSound(NotificationHelper.rawUri(this, R.raw.nada_notif));
                builder.setVibrate(NotificationHelper.VIBRATE);
                builder.setContentIntent(NotificationHelper.createAnswerIntent(notificationId, this, url));
                // Lock screen version without the message content.
                NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(this, "notif_v1");
                publicBuilder.setSmallIcon(R.drawable.ic_stat_evviria);
                publicBuilder.setColor(0xFF123C32);
                publicBuilder.setContentTitle("Evviria");
                publicBuilder.setContentText("Ada pemberitahuan baru");
                builder.setPublicVersion(publicBuilder.build());
                // The round crop and large icon are applied only when the avatar fetch returned a
                // bitmap.
                if (largeIcon != null) builder.setLargeIcon(NotificationHelper.circleCrop(largeIcon));
                NotificationHelper.notifySafely(this, notificationId, builder.build());
                break;
        }
    }

    @Override
    public final void onNewToken(String token) {
        // Store the new token and hand it to the open activity.
        getApplicationContext().getSharedPreferences("evviria", Context.MODE_PRIVATE).edit()
            .putString("fcm_token", token)
            .apply();
        // Without a live activity the token is only stored, written asynchronously by apply; with
        // one, it is also passed in on the UI thread through JsBridgeTask.
        MainActivity activity = MainActivity.instance.get();
        if (activity != null) {
            activity.runOnUiThread(new JsBridgeTask(activity, token, 1));
        }
    }
}
