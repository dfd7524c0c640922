package com.evviria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.bridge.NotificationHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Login links, navigation, web chrome, deep links and Back. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private Application app;
    /**
     * The controller is kept so tests can deliver new intents to the same activity and pause and
     * resume it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Both clients come from the WebView shadow after setup, so they are the ones MainActivity
     * installed.
     */
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The home path /beranda is the page that Back and Retry fall back to.
        TestSupport.portal().settingsJson = "{\"homePath\":\"/beranda\"}";
        MainActivity.inForeground = false;
        // Asked before, so no notification prompt stands open to turn away the ones tested here.
        app.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putBoolean("notif_asked", true).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // drain lets the start's background work finish before the clients are read.
        TestSupport.drain();
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * Builds a minimal GET request with a user gesture, no redirect and no headers. Only the url
     * and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns the answer of shouldOverrideUrlLoading. false keeps the load in the WebView; true
     * means the app handled the URL elsewhere.
     */
    private boolean navigate(String url) {
        return client.shouldOverrideUrlLoading(activity.webView, request(url, true));
    }

    /**
     * Returns the data URL of the next started activity, or null when nothing was launched.
     */
    private String nextExternalLink() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void loginLinksCloseTheScreenAndLoadTheirPage() {
        // While the login screen is loading, the forgot-password link does nothing and the screen
        // stays up.
        activity.authView.setLoading(true);
        activity.authView.forgotPassword.performClick();
        assertTrue(activity.authVisible);
        activity.authView.setLoading(false);

        // Once loading ends, the same link hides the login screen and loads /forgot-password in
        // the WebView.
        activity.authView.forgotPassword.performClick();
        assertFalse(activity.authVisible);
        assertEquals("https://portal.example/forgot-password", shadowOf(activity.webView).getLastLoadedUrl());

        activity.showAuthScreen("/", false);
        ((View) activity.authView.registerPrompt.getParent()).performClick();
        // Clicking the register prompt's parent hides the screen and loads /register.
        assertFalse(activity.authVisible);
        assertEquals("https://portal.example/register", shadowOf(activity.webView).getLastLoadedUrl());

        activity.showAuthScreen("/", false);
        // The Google button keeps the login screen up and opens /aplikasi/google outside the
        // WebView.
        activity.authView.googleButton.performClick();
        assertTrue(activity.authVisible);
        assertEquals("https://portal.example/aplikasi/google", nextExternalLink());

        // The register button hides the screen and loads /register.
        activity.authView.registerButton.performClick();
        assertFalse(activity.authVisible);
        assertEquals("https://portal.example/register", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backOnTheLoginScreenLeavesItForThePageOrFinishes() {
        activity.hideAuthOverlay();
        activity.webView.loadUrl("https://portal.example/login");
        // Visiting the portal's /login page sets returnToLoginOnExit.
        client.doUpdateVisitedHistory(activity.webView, "https://portal.example/login", false);
        assertTrue(activity.returnToLoginOnExit);
        // Back then leaves the login screen for the home page /beranda instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.authVisible);
        assertEquals("https://portal.example/beranda", shadowOf(activity.webView).getLastLoadedUrl());

        // When the login screen is shown with a null path, Back on it finishes the activity.
        activity.showAuthScreen(null, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationKeepsPortalLinksAndSendsTheRestOut() {
        // These loads stay in the WebView and launch nothing: portal pages, a sub-frame from
        // another host, the challenge host and about:blank.
        assertFalse(navigate("https://portal.example/iklan/7"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://ads.example/frame", false)));
        assertFalse(navigate("https://challenges.cloudflare.com/turnstile"));
        assertFalse(navigate("about:blank"));
        assertNull(nextExternalLink());

        // Other hosts open outside with their own url. accounts.google.com is redirected to the
        // portal's /aplikasi/google instead, and mailto links open as given.
        assertTrue(navigate("https://other.example/x"));
        assertEquals("https://other.example/x", nextExternalLink());
        assertTrue(navigate("https://accounts.google.com/o/oauth2"));
        assertEquals("https://portal.example/aplikasi/google", nextExternalLink());
        assertTrue(navigate("mailto:cs@portal.example"));
        assertEquals("mailto:cs@portal.example", nextExternalLink());

        // A browser is installed, the scanner app is not.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // checkActivities(true) makes a start fail when no activity resolves the intent, so the
        // scanner intent cannot launch.
        shadowOf(app).checkActivities(true);
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fother.example%2Fscanner;end"));
        assertEquals("https://other.example/scanner", nextExternalLink());

        activity.hideAuthOverlay();
        // With the overlay hidden, navigating to the portal's /login is taken over and brings up
        // the login screen.
        assertTrue(navigate("https://portal.example/login"));
        assertTrue(activity.authVisible);
    }

    @Test
    public void pageLoadsTrackThePathInjectCssAndTakeTheOverlayDown() {
        // currentPath keeps the path and query of portal pages, here /iklan?a=1.
        client.doUpdateVisitedHistory(activity.webView, "https://portal.example/iklan?a=1", false);
        assertEquals("/iklan?a=1", activity.currentPath);
        // Neither /app-masuk nor a page on another host changes currentPath.
        client.doUpdateVisitedHistory(activity.webView, "https://portal.example/app-masuk#rt=x", false);
        client.doUpdateVisitedHistory(activity.webView, "https://other.example/y", false);
        assertEquals("/iklan?a=1", activity.currentPath);

        // With app CSS set, the overlay up and the user logged in, a finished page injects the
        // CSS, clears history and hides the login screen.
        activity.config.appCss = "body{margin:0}";
        activity.loadingOverlay.setVisibility(View.VISIBLE);
        activity.loggedIn = true;
        client.onPageFinished(activity.webView, "https://portal.example/beranda");
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("body{margin:0}"));
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertFalse(activity.authVisible);
        // The overlay is gone after one second of main-looper time, not at the moment the page
        // finishes.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.loadingOverlay.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsTheOfflinePanelAndRetryReloadsOrGoesHome() {
        activity.hideAuthOverlay();
        // A failed subresource load leaves the offline panel hidden; only a main-frame error shows
        // it.
        client.onReceivedError(activity.webView, request("https://cdn.example/a.js", false), null);
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        client.onReceivedError(activity.webView, request("https://portal.example/beranda", true), null);
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());

        // Retry is the offline panel's fourth child, so this lookup relies on the panel's view
        // order.
        View retry = activity.offlineView.getChildAt(3);
        // With a page loaded, Retry hides the panel and reloads exactly once.
        retry.performClick();
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // On about:blank, Retry loads the home page /beranda instead of reloading.
        activity.webView.loadUrl("about:blank");
        retry.performClick();
        assertEquals("https://portal.example/beranda", shadowOf(activity.webView).getLastLoadedUrl());

        // Downloads are opened outside the app with their url.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://portal.example/faktur.pdf", "", "", "application/pdf", 10);
        assertEquals("https://portal.example/faktur.pdf", nextExternalLink());
    }

    @Test
    public void progressBarFollowsTheLoadAndHidesAtTheEnd() {
        // At 3 percent progress, the bar is fully opaque and scaled to 0.08 of its width once 400
        // ms of animation have run. At 100 percent it fades to alpha 0.
        chrome.onProgressChanged(activity.webView, 3);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1f, activity.topBar.getAlpha(), 0f);
        assertEquals(0.08f, activity.topBar.getScaleX(), 0.001f);
        chrome.onProgressChanged(activity.webView, 100);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0f, activity.topBar.getAlpha(), 0f);
    }

    /**
     * FileChooserParams with fixed accept types, mode and capture flag. The remaining getters
     * return null.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        final String[] types;
        final int mode;
        final boolean capture;

        Chooser(String[] types, int mode, boolean capture) {
            this.types = types;
            this.mode = mode;
            this.capture = capture;
        }

        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return types; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /**
     * ValueCallback that records the last value it received and how many times it was called.
     */
    private static final class Answer<T> implements ValueCallback<T> {
        T value;
        int calls;

        public void onReceiveValue(T value) {
            this.value = value;
            calls++;
        }
    }

    @Test
    public void fileChooserReturnsPicksOrNothing() {
        Answer<Uri[]> one = new Answer<>();
        // The accept type ".pdf" becomes the MIME type application/pdf on the wrapped chooser
        // intent, which is started for result with request code 10.
        chrome.onShowFileChooser(activity.webView, one, new Chooser(new String[] {".pdf"}, WebChromeClient.FileChooserParams.MODE_OPEN, false));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, chooser.requestCode);
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/doc/1");
        // A single pick comes back as the result data and is passed on as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, one.value);

        Answer<Uri[]> many = new Answer<>();
        // In multiple mode the picks are read from ClipData, here two uris.
        chrome.onShowFileChooser(activity.webView, many, new Chooser(new String[] {"image/*"}, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/img/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/img/2")));
        Intent picks = new Intent();
        picks.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picks);
        assertEquals(2, many.value.length);

        Answer<Uri[]> cancelled = new Answer<>();
        // A cancelled chooser still calls back exactly once, with null.
        chrome.onShowFileChooser(activity.webView, cancelled, new Chooser(new String[0], WebChromeClient.FileChooserParams.MODE_OPEN, false));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.calls);
        assertNull(cancelled.value);
    }

    @Test
    public void cameraPhotoIsAskedForAndServedByTheCaptureProvider() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Answer<Uri[]> photo = new Answer<>();
        chrome.onShowFileChooser(activity.webView, photo, new Chooser(new String[] {"image/*"}, WebChromeClient.FileChooserParams.MODE_OPEN, true));
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, an ACTION_IMAGE_CAPTURE intent starts with an output uri
        // from the com.evviria.app.capture provider.
        activity.onRequestPermissionsResult(20, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evviria.app.capture", output.getAuthority());
        // The test writes the photo file itself into the capture directory, named by the uri's
        // last segment. The result then hands back that output uri.
        Files.write(new File(CaptureProvider.getCaptureDir(activity), output.getLastPathSegment()).toPath(), new byte[] {1, 2, 3});
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, photo.value);
    }

    /**
     * PermissionRequest that records which resources the page was granted, or whether it was
     * denied.
     */
    private static final class Page extends PermissionRequest {
        final String origin;
        final String resource;
        String[] granted;
        boolean denied;

        Page(String origin, String resource) {
            this.origin = origin;
            this.resource = resource;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {resource}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void pageCameraAndMicrophoneRequestsFollowTheRuntimePermissionOnThePortalOnly() {
        // A request from another origin is denied without asking the user.
        Page foreign = new Page("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        Page camera = new Page("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A portal camera request asks for CAMERA with code 21 and grants the video resource once
        // the permission is granted.
        chrome.onPermissionRequest(camera);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);

        Page microphone = new Page("https://portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A portal microphone request uses code 23. Refusing it denies the page and shows a toast.
        chrome.onPermissionRequest(microphone);
        assertEquals(23, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(23, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(microphone.denied);
        assertEquals("Izin mikrofon diperlukan untuk panggilan suara.", ShadowToast.getTextOfLatestToast());

        // If RECORD_AUDIO is already granted, the request is granted at once without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page allowed = new Page("https://portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(allowed);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, allowed.granted);
    }

    @Test
    public void geolocationIsGrantedToThePortalOnly() {
        // answer[0] records that the callback ran, and answer[1] holds its allow flag.
        boolean[] answer = new boolean[2];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = true;
            answer[1] = allow;
        };
        // A location prompt from another origin is refused at once.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        assertTrue(answer[0]);
        assertFalse(answer[1]);

        answer[0] = false;
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        // For the portal, the callback waits for the runtime location request with code 22.
        assertFalse(answer[0]);
        assertEquals(22, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Coarse location alone being granted is enough for the callback to allow.
        activity.onRequestPermissionsResult(22, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(answer[1]);
    }

    @Test
    public void deepLinksOpenTheirPathAndClearThatChatOnArrivalAndOnResume() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A history entry and a notification for chat 42 are set up before the deep link arrives.
        NotificationHelper.appendHistory(app, "42", "Budi", "Halo", false);
        NotificationHelper.showChatNotification(app, "42", "Budi", "/pesan?c=42", null, false);
        // A new intent carrying /pesan?c=42 loads that page, cancels chat 42's notification and
        // empties its history.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.evviria.app.URL", "/pesan?c=42"));
        assertEquals("https://portal.example/pesan?c=42", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(null, "chat:42".hashCode()));
        assertEquals(0, NotificationHelper.loadHistory(app, "42").length());

        NotificationHelper.showChatNotification(app, "42", "Budi", "/pesan?c=42", null, false);
        // Resuming while on that chat cancels its notification again.
        controller.pause().resume();
        assertNull(shadowOf(notifications).getNotification(null, "chat:42".hashCode()));

        // The protocol-relative path "//evil.example/x" is rejected, and the WebView stays on the
        // last page. takeDeepLinkPath also returns null for a full outside URL.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.evviria.app.URL", "//evil.example/x"));
        assertEquals("https://portal.example/pesan?c=42", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(MainActivity.takeDeepLinkPath(new Intent().putExtra("com.evviria.app.URL", "https://evil.example")));
    }

    @Test
    public void backGoesBackInHistoryThenExitsOnTheSecondPress() {
        activity.hideAuthOverlay();
        // With history available, Back goes back one page in the WebView.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // Without history, the first Back only shows a toast and the second Back finishes.
        activity.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheOfflinePanelFinishes() {
        activity.hideAuthOverlay();
        // While the offline panel shows, Back finishes even though the WebView could go back.
        shadowOf(activity.webView).setCanGoBack(true);
        client.onReceivedError(activity.webView, request("https://portal.example/beranda", true), null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
