/*
 * Drives push handling, ringing, the incoming-call screen and the ongoing-call service under
 * Robolectric. Each test checks what is posted, started or stopped, and what reaches the local
 * portal server. setUp resets the static state that MessagingService, RingService and MainActivity
 * share across tests: the foreground flag, the activity reference, and the current call id and
 * avatar. It also stores a token and a device key in the "evviria" preferences, so every test
 * begins with the app in the background and no call ringing. Pushes go through push(), which
 * starts MessagingService with the given extras and waits until the service stops itself. Started
 * and stopped services are then read back in order from the application shadow.
 */
package com.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.bridge.JsBridge;
import app.bridge.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;

/** Pushes, ringing, the incoming-call screen and the ongoing call. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
    private Application app;
    /**
     * Tests read the requests this server received, keyed by path, to see what the app reported.
     */
    private PortalServer portal;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        portal = TestSupport.portal();
        notifications = app.getSystemService(NotificationManager.class);
        // inForeground is static and outlives a test, so it is reset here. With false, pushes post
        // notifications or ring; the foreground test turns it on itself.
        MainActivity.inForeground = false;
        // An empty weak reference leaves no activity from an earlier test reachable through the
        // static.
        MainActivity.instance = new WeakReference<>(null);
        // Empty ids mean no call is ringing. Tests that need a ringing call set currentCallId
        // themselves before sending call_end or opening the call screen.
        RingService.currentCallId = "";
        RingService.currentAvatarUrl = "";
        // The device key stored here is the value the ringing report must carry in its
        // x-device-key header.
        app.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "token-1").putString("device_key", "device-key-0123456789").apply();
    }

    /** Hands a push to MessagingService as Android would, and waits until it has been handled. */
    private void push(String... keyValues) throws Exception {
        // The "from" extra is set on every push, and the key/value pairs follow as further string
        // extras.
        Intent intent = new Intent(app, MessagingService.class).putExtra("from", "sender-id");
        // keyValues must have an even length, because an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException. For example, push("title", "Promo", "body", "Diskon")
        // adds title=Promo and body=Diskon.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // startCommand(0, 1) hands the intent to onStartCommand with start id 1.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        // The service calling stopSelf is taken as the sign that the push has been handled. await
        // fails after ten seconds if that never happens.
        TestSupport.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Pops the next service start recorded by the shadow application, or returns null when none is
     * left, so each call consumes one start in order.
     */
    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void chatPushKeepsTheLastSixMessagesWithReplyAndOpenActions() throws Exception {
        // Seven pushes go to the same chat 42, with bodies "Pesan 1" to "Pesan 7".
        for (int i = 1; i <= 7; i++) {
            push("kind", "chat", "chat", "42", "sender", "Budi", "body", "Pesan " + i, "conv", "Budi", "url", "/pesan?c=42");
        }
        // Chat notifications have no tag and use the hashCode of "chat:" plus the chat id as their
        // id, so all seven pushes update one notification.
        Notification n = shadowOf(notifications).getNotification(null, "chat:42".hashCode());
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
        // Only six messages are kept. The oldest, "Pesan 1", is dropped, so the first kept message
        // is "Pesan 2" and the sixth is "Pesan 7" from the sender.
        assertEquals(6, messages.size());
        assertEquals("Pesan 2", messages.get(0).getText().toString());
        assertEquals("Budi", messages.get(5).getPerson().getName().toString());
        assertEquals("pesan_v1", n.getChannelId());

        // Action 0 is the reply, with a remote input keyed "balasan". Action 1 opens the chat, and
        // its pending intent carries the push url under com.evviria.app.URL.
        NotificationCompat.Action reply = NotificationCompat.getAction(n, 0);
        assertEquals("balasan", reply.getRemoteInputs()[0].getResultKey());
        NotificationCompat.Action open = NotificationCompat.getAction(n, 1);
        assertEquals("Buka chat", open.getTitle().toString());
        assertEquals("/pesan?c=42", shadowOf(open.getActionIntent()).getSavedIntent().getStringExtra("com.evviria.app.URL"));
    }

    @Test
    public void generalPushWithTheSameTagReplacesTheOlder() throws Exception {
        // Both pushes share the tag "promo", and the id is that tag's hashCode, so the second push
        // replaces the first instead of adding another.
        push("title", "Promo", "body", "Diskon 10%", "tag", "promo", "url", "/promo");
        push("title", "Promo", "body", "Diskon 20%", "tag", "promo", "url", "/promo");
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(null, "promo".hashCode());
        // The body is read from the big-text extra, which now holds the newer text.
        assertEquals("Diskon 20%", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("notif_v1", n.getChannelId());
    }

    @Test
    public void pushesAreLeftToTheAppInTheForegroundButCallEndStillActs() throws Exception {
        // With the app in the foreground, chat, general and call pushes post nothing and start no
        // service.
        MainActivity.inForeground = true;
        push("kind", "chat", "chat", "42", "sender", "Budi", "body", "Halo");
        push("title", "Promo", "body", "Diskon");
        push("kind", "call", "call", "ab12", "title", "Sari");
        assertEquals(0, shadowOf(notifications).size());
        assertNull(nextStartedService());

        // call_end is still handled in the foreground. When its call id matches the ringing one,
        // it asks RingService to stop through a RING_STOP start.
        RingService.currentCallId = "ab12";
        push("kind", "call_end", "call", "ab12");
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
    }

    @Test
    public void callPushRingsInTheForegroundReportsRingingAndTimesOut() throws Exception {
        // "at" is the send time in milliseconds. A push sent now is fresh enough to ring, unlike
        // the 40-second-old push in the stale test.
        push("kind", "call", "call", "ab12", "title", "Sari", "url", "/panggilan/ab12",
                "at", String.valueOf(System.currentTimeMillis()));
        // The call push starts RingService. The ringing report goes to the portal from another
        // thread, so the test waits for it.
        Intent ring = nextStartedService();
        assertEquals(RingService.class.getName(), ring.getComponent().getClassName());
        // The report path uses the call id upper-cased, so "ab12" becomes "AB12".
        TestSupport.await(() -> portal.received("/api/v1/app/calls/AB12/ringing").size() == 1);
        assertEquals("device-key-0123456789", portal.received("/api/v1/app/calls/AB12/ringing").get(0).headers.get("x-device-key"));

        // The captured RingService start is run by hand. It records the call id and goes
        // foreground with notification id 4401.
        RingService service = Robolectric.buildService(RingService.class, ring).create().startCommand(0, 1).get();
        assertEquals("ab12", RingService.currentCallId);
        assertEquals(4401, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("panggilan_v1", n.getChannelId());
        // The template extra shows the notification uses Notification.CallStyle. Its full-screen
        // intent opens IncomingCallActivity for call ab12.
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("ab12", screen.getStringExtra("call"));

        // Moving main-looper time on by 35 seconds passes the ringing timeout, which issues a
        // RING_STOP start.
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
    }

    @Test
    public void staleCallPushIsDroppedAndCallEndStopsRinging() throws Exception {
        // A push sent 40 seconds ago is dropped: it starts no RingService and sends no ringing
        // report.
        push("kind", "call", "call", "ab12", "title", "Sari", "at", String.valueOf(System.currentTimeMillis() - 40000));
        assertNull(nextStartedService());
        assertEquals(0, portal.received("/api/v1/app/calls/AB12/ringing").size());

        // These lines set up a ringing call ab12 by hand: the static id is set and notification
        // 4401 is posted.
        RingService.currentCallId = "ab12";
        notifications.notify(4401, NotificationHelper.buildIncomingCallNotification(app, "ab12", "Sari", "/p", null));
        // A call_end for a different call id leaves the ringing call alone.
        push("kind", "call_end", "call", "zz99");
        assertNull(nextStartedService());
        push("kind", "call_end", "call", "ab12");
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
        // The matching call_end both starts RING_STOP and cancels notification 4401.
        assertNull(shadowOf(notifications).getNotification(4401));
    }

    @Test
    public void newTokenIsStoredAndSentToThePage() throws Exception {
        // A live MainActivity is needed so the new token can reach its WebView. drain lets the
        // activity's start finish first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain();
        // ACTION_NEW_TOKEN with a "token" extra drives MessagingService's new-token path.
        Robolectric.buildService(MessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-9")).create().startCommand(0, 1);
        TestSupport.drain();
        assertEquals("tok-9", app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("fcm_token", ""));
        // The token reaches the page as an "evviria-fcm" event whose detail is the token.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"evviria-fcm\",{detail:\"tok-9\"}"));
    }

    /**
     * Searches depth first, children in index order, for the first view whose content description
     * equals text, or a TextView showing exactly text. Returns null if none matches.
     */
    private static View find(View view, String text) {
        if (text.equals(view.getContentDescription()) || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private IncomingCallActivity callScreen(String callId) {
        // The avatar pulses for as long as the screen is up: frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        // The extras give the call id, the caller name shown on screen and the call page url.
        // Answering appends "?angkat=1" to that url.
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call", callId)
                .putExtra("caller", "Sari").putExtra("url", "/panggilan/c7");
        // setup() runs create, start and resume. A screen opened for a call other than the ringing
        // one is already finishing after this.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void callScreenShowsTheRingingCallWithItsAvatarAndClosesForOthers() throws Exception {
        // Call c7 rings with avatar path /avatar.png, which the screen fetches from the portal.
        RingService.currentCallId = "c7";
        RingService.currentAvatarUrl = "/avatar.png";
        IncomingCallActivity screen = callScreen("c7");
        View root = screen.getWindow().getDecorView();
        assertFalse(screen.isFinishing());
        assertTrue(find(root, "Sari").isShown());
        TestSupport.await(() -> portal.received("/avatar.png").size() == 1);
        // The avatar wrapper is the second child of the parent of the view labelled "Panggilan
        // suara Evviria", and the image is the wrapper's second child. This lookup depends on the
        // screen's view order.
        ViewGroup avatarWrap = (ViewGroup) ((ViewGroup) find(root, "Panggilan suara Evviria").getParent()).getChildAt(1);
        ImageView image = (ImageView) avatarWrap.getChildAt(1);
        // The wait ends once the fetched avatar is set as a bitmap 64 pixels wide.
        TestSupport.await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

        // A screen opened for c5 while c7 rings finishes at once.
        assertTrue(callScreen("c5").isFinishing());
    }

    @Test
    public void declineStopsRingingClosesTheScreenAndReportsTheDecline() throws Exception {
        RingService.currentCallId = "c7";
        IncomingCallActivity screen = callScreen("c7");
        find(screen.getWindow().getDecorView(), "Tolak").performClick();
        // The decline report uses the upper-cased id C7 and is sent off the main thread, so the
        // test waits for it.
        TestSupport.await(() -> portal.received("/api/v1/app/calls/C7/decline").size() == 1);
        assertTrue(screen.isFinishing());
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
    }

    @Test
    public void answerStopsRingingAndOpensTheCallPage() throws Exception {
        RingService.currentCallId = "c7";
        IncomingCallActivity screen = callScreen("c7");
        // Clicking "Angkat" stops ringing, opens MainActivity at the call url with "?angkat=1"
        // appended, and finishes the screen.
        find(screen.getWindow().getDecorView(), "Angkat").performClick();
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/panggilan/c7?angkat=1", open.getStringExtra("com.evviria.app.URL"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ongoingCallRunsCallServiceAndHangUpReachesThePage() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // The proximity wake-lock level must be reported as supported for setInCall to take
        // callWakeLock.
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain();
        // The page reaches this bridge as "EvviriaApp", so calling it directly acts as the page
        // would.
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("EvviriaApp");

        // Entering a call sets MODE_IN_COMMUNICATION and takes the wake lock. It then starts
        // RING_STOP and CallService, in that order.
        bridge.setInCall(true, "Sari");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(activity.callWakeLock.isHeld());
        assertEquals("com.evviria.app.RING_STOP", nextStartedService().getAction());
        Intent call = nextStartedService();
        assertEquals(CallService.class.getName(), call.getComponent().getClassName());
        // CallService goes foreground with notification id 4402 on the ongoing-call channel. That
        // notification's first action broadcasts CALL_HANGUP.
        CallService service = Robolectric.buildService(CallService.class, call).create().startCommand(0, 1).get();
        assertEquals(4402, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("panggilan_aktif_v1", n.getChannelId());
        Intent hangUp = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.evviria.app.CALL_HANGUP", hangUp.getAction());

        // With an activity present, the hang-up broadcast reaches the page as an
        // "evviria-call-hangup" event.
        app.sendBroadcast(hangUp);
        TestSupport.drain();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"evviria-call-hangup\""));

        // Turning the speaker on releases the proximity wake lock, and turning it off takes the
        // lock again.
        bridge.setSpeaker(true);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(activity.callWakeLock.isHeld());
        bridge.setSpeaker(false);
        assertTrue(activity.callWakeLock.isHeld());

        // Leaving the call restores MODE_NORMAL, releases the wake lock and stops CallService.
        bridge.setInCall(false, null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(activity.callWakeLock.isHeld());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hangUpWithoutAnActivityStopsCallService() throws Exception {
        // With no MainActivity alive, the hang-up broadcast to CallActionReceiver stops
        // CallService directly.
        app.sendBroadcast(new Intent(app, CallActionReceiver.class).setAction("com.evviria.app.CALL_HANGUP"));
        TestSupport.drain();
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
