/*
 * Runs MainActivity and ReplyReceiver against TestSupport's PortalServer, whose settingsJson the
 * tests set and whose received requests and accounts they inspect. start builds and sets up a
 * fresh activity and drains the work it queued, so the settings request, its application through
 * ResultCallback and the logo download have finished before a test acts. Login tests press the
 * native auth views, or feed the Google redirect link back as a new intent, then check shared
 * preferences under evviria and the WebView's last loaded URL. Reply tests broadcast an inline
 * RemoteInput result and check the portal request, the chat history and the reposted notification.
 */
package com.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.core.app.RemoteInput;

import app.bridge.NetUtil;
import app.bridge.NotificationHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** What talks to the portal: app settings, native login, Google login and inline reply. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    private Context context;
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = TestSupport.portal();
        // inForeground is static, so it is reset before each test.
        MainActivity.inForeground = false;
    }

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain();
        return activity;
    }

    @Test
    public void servedSettingsAreAppliedCachedAndTheLogoDownloadedOnce() throws Exception {
        MainActivity activity = start();

        // These texts and the home path come from the portal's default settings, applied by
        // ResultCallback's settings mode.
        assertEquals("Evviria", activity.authView.title.getText().toString());
        assertEquals("Masuk sekarang", activity.authView.loginLabel.getText().toString());
        assertEquals("/beranda", activity.config.homePath);
        // The injected CSS hides the site header inside the WebView.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(".site-header{display:none}"));
        // The served settings JSON is cached under app_config_json.
        assertTrue(context.getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("app_config_json", "").contains("Masuk ke Evviria"));
        assertTrue(NetUtil.logoFile(activity, "/logo.png").length() > 0);
        // So far the logo has been requested once.
        assertEquals(1, portal.received("/logo.png").size());

        // A second activity reuses the saved logo file, so the portal still counts one request,
        // and these settings show no update dialog.
        start();
        assertEquals(1, portal.received("/logo.png").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDialogIsForcedOfferedOrDismissed() throws Exception {
        // Code 1 is below minVersionCode 5, so the update is forced: the dialog cannot be
        // cancelled and has no dismiss button.
        portal.settingsJson = "{\"minVersionCode\":5,\"latestVersionCode\":5}";
        start();
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pembaruan diperlukan", shadowOf(forced).getTitle().toString());
        assertFalse(shadowOf(forced).isCancelable());
        assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // With minVersionCode 0, latest 3 above code 1 is only offered.
        portal.settingsJson = "{\"minVersionCode\":0,\"latestVersionCode\":3}";
        // Clears the last dialog, so a later null means no new dialog was shown.
        ShadowAlertDialog.reset();
        start();
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pembaruan tersedia", shadowOf(offered).getTitle().toString());
        // Dismissing runs DialogButtonListener mode 0, which stores latestVersionCode 3 under
        // update_dismissed_for.
        offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.drain();
        assertEquals(3, context.getSharedPreferences("evviria", Context.MODE_PRIVATE).getInt("update_dismissed_for", 0));

        ShadowAlertDialog.reset();
        // With the same settings, latest 3 equals the dismissed code, so no dialog appears.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rightPasswordCompletesLoginAndThePageFinishClosesTheScreen() throws Exception {
        MainActivity activity = start();
        activity.authView.emailInput.setText("demo@evviria.example");
        activity.authView.passwordInput.setText("rahasia123");
        // The login request runs in the background, so loading stays true until the work is
        // drained.
        activity.authView.loginButton.performClick();
        assertTrue(activity.authView.loading);
        TestSupport.drain();

        assertTrue(context.getSharedPreferences("evviria", Context.MODE_PRIVATE).getBoolean("logged_in", false));
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // Login ends by loading the portal's app-masuk page with the refresh token in the fragment
        // and the next path, here /, URL-encoded.
        assertTrue(url, url.startsWith("https://portal.example/app-masuk#rt=") && url.endsWith("&next=%2F"));
        // Cuts the token out between rt= and &next= and decodes it; the portal maps it back to the
        // account that signed in.
        String refreshToken = Uri.decode(url.substring(url.indexOf("rt=") + 3, url.indexOf("&next=")));
        assertEquals("demo@evviria.example", portal.accountOf(refreshToken));

        // A finished portal page closes the login screen and clears the password field.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://portal.example/beranda");
        assertFalse(activity.authVisible);
        assertEquals("", activity.authView.passwordInput.getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldsSendNothing() throws Exception {
        MainActivity activity = start();
        // A missing email or password is reported locally; the drain afterwards shows that no
        // login request went out.
        activity.authView.loginButton.performClick();
        assertEquals("Isi email atau nomor HP Anda.", activity.authView.errorText.getText().toString());
        activity.authView.emailInput.setText("demo@evviria.example");
        activity.authView.loginButton.performClick();
        assertEquals("Isi password Anda.", activity.authView.errorText.getText().toString());
        TestSupport.drain();
        assertEquals(0, portal.received("/api/v1/auth/login").size());

        activity.authView.passwordInput.setText("salah");
        // The keyboard's done action submits just like the button.
        activity.authView.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.drain();
        assertEquals(1, portal.received("/api/v1/auth/login").size());
        assertEquals(View.VISIBLE, activity.authView.errorText.getVisibility());
        // The shown text is the server's message; the spinner has stopped and the login screen is
        // still up.
        assertEquals("Email/nomor HP atau password salah.", activity.authView.errorText.getText().toString());
        assertFalse(activity.authView.loading);
        assertTrue(activity.authVisible);
    }

    @Test
    public void passwordToggleShowsAndHidesThePassword() throws Exception {
        MainActivity activity = start();
        // Starts from a known hidden state before toggling.
        activity.authView.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        activity.authView.showPasswordToggle.performClick();
        assertFalse(activity.authView.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Sembunyikan", activity.authView.showPasswordToggle.getText().toString());
        activity.authView.showPasswordToggle.performClick();
        assertTrue(activity.authView.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Lihat", activity.authView.showPasswordToggle.getText().toString());
    }

    @Test
    public void googleCodeIsExchangedOnceAndTheLoginErrorPageShowsTheError() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.drain();
        activity.authView.googleButton.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/aplikasi/google", browser.getDataString());

        // The browser runs the site's Google sign-in, which redirects to the app's link.
        HttpURLConnection conn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302's Location header holds the app link the browser
        // would open.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        String link = conn.getHeaderField("Location");
        conn.disconnect();

        // Delivering the link as a new intent exchanges the Google code through ResultCallback
        // mode 3 and loads app-masuk with the refresh token.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        TestSupport.drain();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("https://portal.example/app-masuk#rt="));

        // With loggedIn cleared, the same link is sent again; the portal refuses the reused code,
        // so the error shows and the spinner stops.
        activity.loggedIn = false;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        TestSupport.drain();
        assertEquals("Kode masuk Google tidak berlaku. Coba lagi.", activity.authView.errorText.getText().toString());
        assertFalse(activity.authView.loading);

        // Hides the screen and clears the error first, so only the error navigation can bring them
        // back.
        activity.hideAuthOverlay();
        activity.authView.showError(null);
        // Visiting the portal's login page with error=google reopens the login screen with the
        // Google failure message.
        shadowOf(activity.webView).getWebViewClient().doUpdateVisitedHistory(activity.webView, "https://portal.example/login?error=google", false);
        assertTrue(activity.authVisible);
        assertEquals("Masuk dengan Google gagal, coba lagi.", activity.authView.errorText.getText().toString());
    }

    private void reply(String chat, String text) {
        // The reply text travels as a RemoteInput result under key balasan, with the chat id in
        // the chat extra, as a notification's reply action delivers it.
        RemoteInput input = new RemoteInput.Builder("balasan").build();
        Intent intent = new Intent(context, ReplyReceiver.class).putExtra("chat", chat);
        Bundle results = new Bundle();
        results.putCharSequence("balasan", text);
        RemoteInput.addResultsToIntent(new RemoteInput[] { input }, intent, results);
        context.sendBroadcast(intent);
    }

    @Test
    public void inlineReplyReachesTheServerAndIsPostedAgainSilently() throws Exception {
        // The reply uses both the FCM token and the device key, sent as the x-device-token and
        // x-device-key headers.
        context.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "token-1").putString("device_key", "device-key-0123456789").apply();
        // The chat history holds one message, so a sent reply makes it two.
        NotificationHelper.appendHistory(context, "42", "Budi", "Halo", false);

        // A blank reply sends nothing; the second is trimmed before it is sent.
        reply("42", "   ");
        reply("42", " Siap, meluncur ");
        TestSupport.await(() -> NotificationHelper.loadHistory(context, "42").length() == 2);

        // Exactly one request arrived, so the blank reply never reached the server.
        assertEquals(1, portal.received("/api/v1/app/reply").size());
        PortalServer.Received sent = portal.received("/api/v1/app/reply").get(0);
        JSONObject body = sent.json();
        assertEquals("42", body.getString("conversationId"));
        assertEquals("Siap, meluncur", body.getString("text"));
        assertEquals("token-1", sent.headers.get("x-device-token"));
        assertEquals("device-key-0123456789", sent.headers.get("x-device-key"));
        assertTrue(NotificationHelper.loadHistory(context, "42").getJSONObject(1).getBoolean("mine"));
        // The chat notification is reposted under the hashCode of chat:42, with
        // FLAG_ONLY_ALERT_ONCE so the repost does not alert again.
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(null, "chat:42".hashCode());
        assertTrue((posted.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void replyWithoutDeviceKeyShowsTheFailureToast() throws Exception {
        // Only the FCM token is stored; with no device key the reply is not sent and a toast
        // reports the failure.
        context.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putString("fcm_token", "token-1").apply();
        reply("42", "Halo");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Balasan gagal terkirim. Buka aplikasi untuk mencoba lagi.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, portal.received("/api/v1/app/reply").size());
    }
}
