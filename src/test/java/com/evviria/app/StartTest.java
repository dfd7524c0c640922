/*
 * Launches MainActivity under Robolectric against the local portal server and checks what its
 * start shows and sets up. setUp makes the served settings unreadable and stores a cached config
 * in the "evviria" preferences, so the brand name, login heading and home path all come from the
 * cache. One test starts logged out and checks the login screen, the FCM token hand-off, the four
 * notification channels and the notification permission prompt. The other starts logged in with a
 * deep link and checks that the loading overlay stays up until a timeout hides it.
 */
package com.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start of MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The served settings are unreadable, so the cached config stays in force.
        TestSupport.portal().settingsJson = "unreadable";
        context.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit()
                .putString("app_config_json", "{\"brandName\":\"Evviria Cache\",\"loginTitle\":\"Halo lagi\",\"homePath\":\"/beranda\"}")
                .apply();
    }

    @Test
    public void loggedOutStartShowsLoginWithCachedConfigAndSendsToken() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.authView.getVisibility());
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
        assertEquals("Evviria Cache", activity.authView.title.getText().toString());
        assertEquals("Halo lagi", activity.authView.heading.getText().toString());
        assertEquals("https://portal.example/beranda", shadowOf(activity.webView).getLastLoadedUrl());

        // The FirebaseMessaging token must be saved as fcm_token and also sent to the page as an
        // "evviria-fcm" event.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, context.getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("fcm_token", ""));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"evviria-fcm\",{detail:\"" + token + "\"}"));

        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(c.getId());
        }
        // Exactly these four channel ids exist after start: the ones that calls, chats, ongoing
        // calls and general pushes post to.
        assertEquals(Set.of("panggilan_v1", "pesan_v1", "panggilan_aktif_v1", "notif_v1"), channels);
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Pending IO and main-looper work are run here so they finish inside this test.
        TestSupport.drain();
    }

    @Test
    public void loggedInStartShowsLoadingOverlayUntilFallbackAndOpensDeepLink() throws Exception {
        // logged_in set to true makes the start show the loading overlay instead of the login
        // screen.
        context.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putBoolean("logged_in", true).apply();
        // The deep-link path /iklan/7 takes the place of the home path in the first load and
        // becomes currentPath.
        Intent intent = new Intent(context, MainActivity.class).putExtra("com.evviria.app.URL", "/iklan/7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
        assertEquals(View.GONE, activity.authView.getVisibility());
        assertEquals("https://portal.example/iklan/7", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("/iklan/7", activity.currentPath);

        TestSupport.drain();
        // No page finishes loading here, so the overlay is hidden by a timeout within 8 seconds of
        // main-looper time.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
    }
}
