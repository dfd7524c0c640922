/*
 * Runs the app as one activity: a full-screen WebView showing the portal, with a thin progress
 * bar, an offline panel, a login view and a branded loading overlay stacked above it, all built in
 * code in onCreate. Brand colours, paths and the logo come from a config cached as JSON in
 * preferences, and every colour parse falls back to a fixed value. Helper classes read and write
 * the public fields directly. File chooser, web permission and geolocation callbacks are stored in
 * fields, then answered and cleared when the matching activity or permission result arrives. Deep
 * links, Google login codes, call audio mode and update prompts are also handled here.
 */
package com.evviria.app;

import androidx.core.app.NotificationManagerCompat;

import media.ImageDownload;

import app.actions.UiRequest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

import app.bridge.ActionClickListener;
import app.bridge.BrandConfig;
import app.bridge.NotificationHelper;
import app.bridge.ChromeClient;
import app.bridge.DialogButtonListener;
import app.bridge.DownloadStartListener;
import app.bridge.ResultCallback;
import app.bridge.JsBridge;
import app.bridge.LoginView;
import app.bridge.MainActivityTask;
import app.bridge.NavigationClient;
import app.bridge.NetUtil;
import app.bridge.NetworkTask;
import app.bridge.OpenSiteClickListener;
import app.bridge.WebViewDarkModeHelper;

public final class MainActivity extends Activity {

    /**
     * Set true in onResume and false in onPause; volatile so reads from other threads see the
     * latest value.
     */
    public static volatile boolean inForeground;
    /**
     * Weak so this static holder never keeps a destroyed activity alive; replaced in onCreate and
     * onResume, and cleared in onDestroy only while it still points at this instance.
     */
    public static WeakReference<MainActivity> instance = new WeakReference<>(null);
    /**
     * Every delayed task posted here is dropped in onDestroy through
     * removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public BrandConfig config;
    public FrameLayout rootLayout;
    public WebView webView;
    public FrameLayout loadingOverlay;
    public ImageView logoView;
    public TextView titleView;
    public View topBar;
    public LoginView authView;
    public LinearLayout offlineView;
    /**
     * Pending file chooser callback; it gets exactly one onReceiveValue call, from
     * onActivityResult or a failed launch, and is then nulled.
     */
    public ValueCallback fileCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Where the camera is asked to write; reset on every openFileChooser call and used by
     * onActivityResult to tell a photo from picked files.
     */
    public Uri cameraUri;
    /**
     * Web permission request waiting on a runtime permission; answered and cleared for request
     * codes 21 and 23.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * True while the login view is shown; it guards showAuthScreen and hideAuthOverlay so each
     * runs once per change, and it drives system bar colours and back handling.
     */
    public boolean authVisible;
    /**
     * When true, Back on the login view hides it and leaves a /login page instead of finishing the
     * activity.
     */
    public boolean returnToLoginOnExit;
    public boolean loggedIn;
    /**
     * Time of the last unhandled Back press, for the exit-on-second-press rule in onBackPressed.
     */
    public long lastBackPressTime;
    /**
     * Page to open after login; showAuthScreen never stores a path starting with /login here.
     */
    public String nextPath = "/";
    public String currentPath = "/";
    /**
     * Kept when the package lookup in onCreate fails; the name also goes into the user agent and
     * the login view.
     */
    public String versionName = "1.0.0";
    public int versionCode = 1;
    public PowerManager.WakeLock callWakeLock;
    public boolean inCall;
    /**
     * Origin and callback of a pending geolocation prompt, kept until request code 22 answers
     * them.
     */
    public String geoOrigin;
    public GeolocationPermissions.Callback geoCallback;
    public boolean contactsPermissionPending;

    /**
     * Case-insensitive exact match on the bare and www host only, so other subdomains and URIs
     * without a host return false.
     */
    public static boolean isNiaginHost(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        return host.equals("portal.example") || host.equals("www.portal.example");
    }

    // Normalisasi nomor telepon ke format internasional digit saja: 08xxx / 8xxx -> 628xxx.
    public static String normalizePhone(String raw) {
        // Null in gives null out, and so does an empty string, because it fails the length check.
        if (raw == null) return null;
        // Strips every non-digit; for example "0812-3456-789" becomes "08123456789", then
        // "628123456789" after the leading 0 is swapped for 62.
        String digits = raw.replaceAll("\\D", "");
        if (digits.startsWith("0")) {
            digits = "62" + digits.substring(1);
        } else if (digits.startsWith("8")) {
            digits = "62".concat(digits);
        }
        // Accepts 9 to 16 digits inclusive; "0812" becomes "62812", which has 5 digits, so null.
        return digits.length() >= 9 && digits.length() <= 16 ? digits : null;
    }

    /**
     * Reads the URL extra and removes it from the intent, so a later call with the same intent
     * finds nothing. Returns the path only when it starts with a single slash, so anything
     * beginning with "//", a scheme or no slash gives null.
     */
    public static String takeDeepLinkPath(Intent intent) {
        if (intent == null) return null;
        String path = intent.getStringExtra("com.evviria.app.URL");
        intent.removeExtra("com.evviria.app.URL");
        return path != null && path.startsWith("/") && !path.startsWith("//") ? path : null;
    }

    /**
     * Order matters: config and version are read first because the user agent, colours and login
     * view use them. Views are added bottom to top: WebView, progress bar, offline panel, login
     * view, loading overlay. Visibility is settled before updateSystemBars, and the first page
     * load starts only after the WebView clients are attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("evviria", MODE_PRIVATE);
        // The saved JSON is loaded onto the defaults, and any exception from parsing or loading is
        // swallowed.
        config = new BrandConfig();
        String raw = prefs.getString("app_config_json", null);
        if (raw != null) {
            try { config.applyJson(new JSONObject(raw)); } catch (Exception ignored) {}
        }
        try {
            // If the lookup throws, versionName stays "1.0.0" and versionCode stays 1, which also
            // affects the update checks in showUpdateDialog.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception ignored) {
        }

        NotificationHelper.createChannels(this);

        instance = new WeakReference<>(this);

        requestNotificationPermission();
        // Ambil token FCM saat ini; hasilnya diteruskan ke callback.
        try {
            // Wrapped in try so a messaging setup failure cannot stop startup; the token arrives
            // later through ResultCallback with selector 0.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new ResultCallback(this, 0));
        } catch (Exception ignored) {
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Added first, so every view added later draws above the web content.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setTextZoom(100);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The app's own suffix with versionName is added to the stock user agent, and the string
        // is also copied into NetUtil.USER_AGENT.
        String appUserAgent = webSettings.getUserAgentString() + " EvviriaApp/" + versionName;
        webSettings.setUserAgentString(appUserAgent);
        NetUtil.USER_AGENT = appUserAgent;
        // API 33 and above uses the algorithmic darkening switch; 29 to 32 turn force dark off;
        // older versions get neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WebViewDarkModeHelper.disableAlgorithmicDarkening(webSettings);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Page scripts reach the JsBridge methods under the global name EvviriaApp.
        webView.addJavascriptInterface(new JsBridge(this), "EvviriaApp");
        webView.setWebViewClient(new NavigationClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        // Starts hidden: the pivot at x=0 makes any scaleX change grow from the left edge, and
        // scale 0 with alpha 0 keeps it invisible until something animates it.
        topBar = new View(this);
        topBar.setPivotX(0);
        topBar.setScaleX(0);
        topBar.setAlpha(0);
        rootLayout.addView(topBar, new FrameLayout.LayoutParams(-1, NotificationHelper.dp(this, 2.5f), Gravity.TOP));
        View topBarView = topBar;
        int barColor;
        // Color.parseColor throws a RuntimeException on a missing or malformed string, and the
        // catch substitutes a fixed accent colour; the same pattern appears for every colour
        // below.
        try { barColor = Color.parseColor(config.accentColor); } catch (RuntimeException ignored) { barColor = 0xFFD8B26C; }
        topBarView.setBackgroundColor(barColor);

        offlineView = new LinearLayout(this);
        offlineView.setOrientation(LinearLayout.VERTICAL);
        offlineView.setGravity(Gravity.CENTER);
        offlineView.setPadding(NotificationHelper.dp(this, 32), 0, NotificationHelper.dp(this, 32), 0);
        // Clickable so taps on the panel do not reach the WebView beneath it.
        offlineView.setClickable(true);
        LinearLayout offlineLayout = offlineView;
        int offlineBg;
        try { offlineBg = Color.parseColor(config.backgroundColor); } catch (RuntimeException ignored) { offlineBg = 0xFFF7F4ED; }
        offlineLayout.setBackgroundColor(offlineBg);
        FrameLayout iconBadge = new FrameLayout(this);
        iconBadge.setBackground(NotificationHelper.roundedRect(Color.WHITE, NotificationHelper.dp(this, 26)));
        iconBadge.setElevation(NotificationHelper.dp(this, 4));
        ImageView offlineIcon = new ImageView(this);
        offlineIcon.setImageResource(R.drawable.logo_green);
        iconBadge.addView(offlineIcon, new FrameLayout.LayoutParams(NotificationHelper.dp(this, 46), NotificationHelper.dp(this, 46), Gravity.CENTER));
        offlineLayout.addView(iconBadge, new LinearLayout.LayoutParams(NotificationHelper.dp(this, 84), NotificationHelper.dp(this, 84)));
        TextView offlineTitle = NotificationHelper.createText(this, "Koneksi terputus", 20, 0xFF202522, 800);
        LinearLayout.LayoutParams offlineTitleParams = new LinearLayout.LayoutParams(-2, -2);
        offlineTitleParams.topMargin = NotificationHelper.dp(this, 22);
        offlineLayout.addView(offlineTitle, offlineTitleParams);
        TextView offlineDescription = NotificationHelper.createText(this, "Periksa koneksi internet Anda, lalu coba lagi.", 14, 0xFF5B6560, 400);
        offlineDescription.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams offlineDescParams = new LinearLayout.LayoutParams(-2, -2);
        offlineDescParams.topMargin = NotificationHelper.dp(this, 8);
        offlineLayout.addView(offlineDescription, offlineDescParams);
        TextView retryButton = NotificationHelper.createText(this, "Coba lagi", 15, 0xFFF7F4ED, 700);
        retryButton.setGravity(Gravity.CENTER);
        int btnColor;
        try { btnColor = Color.parseColor(config.primaryColor); } catch (RuntimeException ignored) { btnColor = 0xFF123C32; }
        retryButton.setBackground(NotificationHelper.ripple(NotificationHelper.roundedRect(btnColor, NotificationHelper.dp(this, 16)), 0x33FFFFFF, NotificationHelper.dp(this, 16)));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(NotificationHelper.dp(this, 200), NotificationHelper.dp(this, 52));
        retryParams.topMargin = NotificationHelper.dp(this, 26);
        offlineLayout.addView(retryButton, retryParams);
        // Retry taps go to ActionClickListener with selector 2.
        retryButton.setOnClickListener(new ActionClickListener(this, 2));
        offlineView.setVisibility(View.GONE);
        rootLayout.addView(offlineView, new FrameLayout.LayoutParams(-1, -1));

        // Added after the offline panel, so the login view covers it; the loading overlay is added
        // last and covers both.
        authView = new LoginView(this, this, versionName);
        authView.bindState(config);
        authView.setVisibility(View.GONE);
        rootLayout.addView(authView, new FrameLayout.LayoutParams(-1, -1));

        loadingOverlay = new FrameLayout(this);
        // Clickable so touches are swallowed while the overlay is up.
        loadingOverlay.setClickable(true);
        LinearLayout loadingBox = new LinearLayout(this);
        loadingBox.setOrientation(LinearLayout.VERTICAL);
        loadingBox.setGravity(Gravity.CENTER);
        FrameLayout logoBadge = new FrameLayout(this);
        int badgeBg;
        try { badgeBg = Color.parseColor(config.backgroundColor); } catch (RuntimeException ignored) { badgeBg = 0xFFF7F4ED; }
        logoBadge.setBackground(NotificationHelper.roundedRect(badgeBg, NotificationHelper.dp(this, 32)));
        logoBadge.setElevation(NotificationHelper.dp(this, 8));
        logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.logo_green);
        logoBadge.addView(logoView, new FrameLayout.LayoutParams(NotificationHelper.dp(this, 70), NotificationHelper.dp(this, 70), Gravity.CENTER));
        loadingBox.addView(logoBadge, new LinearLayout.LayoutParams(NotificationHelper.dp(this, 112), NotificationHelper.dp(this, 112)));
        titleView = NotificationHelper.createText(this, config.brandName, 26, 0xFFF7F4ED, 800);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.topMargin = NotificationHelper.dp(this, 18);
        loadingBox.addView(titleView, titleParams);
        loadingOverlay.addView(loadingBox, new FrameLayout.LayoutParams(-1, -1));
        loadingOverlay.setVisibility(View.GONE);
        // Must run after titleView and topBar exist, since it sets the gradient, the title and the
        // bar colour; applyBranding repeats the bar colour set above.
        applyBranding();
        rootLayout.addView(loadingOverlay, new FrameLayout.LayoutParams(-1, -1));

        // The logo badge eases from 90% to full size over 700 ms.
        logoBadge.setScaleX(0.90f);
        logoBadge.setScaleY(0.90f);
        logoBadge.animate().scaleX(1f).scaleY(1f).setDuration(700).start();

        String cachedLogoUrl = config.logoUrl;
        Bitmap cachedLogo = null;
        // Assumes logoUrl is never null; an empty value skips the cache lookup.
        if (!cachedLogoUrl.isEmpty()) {
            File cachedFile = NetUtil.logoFile(this, cachedLogoUrl);
            if (cachedFile.exists()) {
                // decodeFile gives null for a missing or unreadable image, so the bundled logo
                // drawable stays.
                cachedLogo = BitmapFactory.decodeFile(cachedFile.getPath());
            }
        }
        if (cachedLogo != null) {
            authView.logo.setImageBitmap(cachedLogo);
            logoView.setImageBitmap(cachedLogo);
        }
        // The saved logged_in flag picks the start screen: a logged-in user sees the loading
        // overlay, with MainActivityTask selector 2 posted after 8000 ms; anyone else gets the
        // login view aimed at homePath.
        if (prefs.getBoolean("logged_in", false)) {
            loadingOverlay.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(new MainActivityTask(this, 2), 8000);
        } else {
            showAuthScreen(config.homePath, false);
        }
        updateSystemBars();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // A valid deep link path wins over homePath; the page loads behind the overlay or login
        // view either way.
        String deepLinkPath = takeDeepLinkPath(getIntent());
        webView.loadUrl("https://portal.example".concat(deepLinkPath != null ? deepLinkPath : config.homePath));
        if (deepLinkPath != null) {
            currentPath = deepLinkPath;
            cancelChatNotification(deepLinkPath);
        }

        // The app settings GET runs on the shared IO executor, with its result handed to
        // ResultCallback selector 4.
        NetUtil.IO_EXECUTOR.execute(new NetworkTask("/api/v1/settings/app", "GET", null, new ResultCallback(this, 4), 0));
        // Lets a cold start from a google-login link begin the code exchange.
        handleGoogleLoginIntent(getIntent());
    }

    /**
     * Only a valid deep link navigates, and it first hides the offline panel; the Google login
     * check runs for every new intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String deepLinkPath = takeDeepLinkPath(intent);
        if (deepLinkPath != null) {
            hideOfflineView();
            currentPath = deepLinkPath;
            cancelChatNotification(deepLinkPath);
            webView.loadUrl("https://portal.example".concat(deepLinkPath));
        }
        handleGoogleLoginIntent(intent);
    }

    // Terima kode dari evviria://google-login dan tukarkan jadi sesi lewat API.
    public final void handleGoogleLoginIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        // Ignores any link whose scheme is not evviria or whose host is not google-login.
        if (!"evviria".equals(data.getScheme()) || !"google-login".equals(data.getHost())) return;
        String code = data.getQueryParameter("code");
        // Clears the data so the same intent returns at the first check if it is handled again.
        intent.setData(null);
        if (code == null || code.isEmpty()) return;
        // Makes sure the login view is showing with currentPath as the next target, removes the
        // loading overlay and turns on the spinner while the exchange runs; the result goes to
        // ResultCallback selector 3.
        if (!authVisible) showAuthScreen(currentPath, false);
        hideLoadingOverlay();
        authView.setLoading(true);
        JSONObject exchangeBody = new JSONObject();
        try { exchangeBody.put("code", code); } catch (Exception ignored) {}
        NetUtil.IO_EXECUTOR.execute(new NetworkTask("/api/v1/auth/google/exchange", "POST", exchangeBody, new ResultCallback(this, 3), 0));
    }

    /**
     * A forced update happens when minVersionCode is greater than versionCode. An offer happens
     * when latestVersionCode is greater than versionCode and the stored dismissed version is lower
     * than latestVersionCode. For example, with versionCode 5, required 4 and latest 7, a dismissed
     * value of 7 shows nothing and 6 shows the offer. A forced dialog cannot be cancelled and has
     * no "Nanti" button.
     */
    public final void showUpdateDialog() {
        if (isFinishing()) return;
        boolean force = config.minVersionCode > versionCode;
        boolean offer = config.latestVersionCode > versionCode && prefs.getInt("update_dismissed_for", 0) < config.latestVersionCode;
        if (!force && !offer) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(force ? "Pembaruan diperlukan" : "Pembaruan tersedia")
                .setMessage(config.updateMessage)
                .setCancelable(!force)
                .setPositiveButton("Perbarui", new OpenSiteClickListener(this, force));
        if (!force) builder.setNegativeButton("Nanti", new DialogButtonListener(this, 0));
        builder.show();
    }

    public static boolean allowsCameraCapture(WebChromeClient.FileChooserParams params) {
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) return true;
        for (String type : acceptTypes) {
            if (type == null || type.isEmpty() || type.startsWith("image") || type.equals("*/*")) return true;
        }
        return false;
    }

    /**
     * Takes back the static instance in case another instance replaced it, and resumes WebView
     * timers and media.
     */
    @Override
    public final void onResume() {
        super.onResume();
        inForeground = true;
        instance = new WeakReference<>(this);
        webView.onResume();
        // Bersihkan notifikasi obrolan yang sedang dibuka; cancelChatNotification
        // hanya bertindak jika currentPath adalah /pesan?c=<id>.
        if (!currentPath.isEmpty()) {
            cancelChatNotification(currentPath);
        }
    }

    /**
     * Cookies are flushed on every pause so session cookies reach storage even if the process is
     * killed later.
     */
    @Override
    public final void onPause() {
        inForeground = false;
        // Saat panggilan aktif, WebView tidak dijeda.
        if (!inCall) webView.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * Does nothing when the proximity screen-off level is unsupported. The lock is created once
     * and reused, and the isHeld check prevents a second acquire that would need a second release.
     * The 2 * 60 * 60 * 1000 = 7,200,000 ms timeout lets the lock expire on its own.
     */
    public final void acquireCallWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        if (callWakeLock == null) {
            callWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "evviria:call");
        }
        if (!callWakeLock.isHeld()) {
            callWakeLock.acquire(2 * 60 * 60 * 1000L);
        }
    }

    /**
     * Status bar: primaryColor while web content is showing, primaryDarkColor while the login view
     * or loading overlay is up. Navigation bar: backgroundColor for login, primaryDarkColor for
     * loading, white otherwise. On API 26 and above, dark navigation icons are chosen unless the
     * bar equals primaryDarkColor. The light status bar flag is always cleared, so status icons stay light.
     */
    public final void updateSystemBars() {
        Window window = getWindow();
        int statusColor;
        if (!authVisible && loadingOverlay.getVisibility() != View.VISIBLE) {
            try { statusColor = Color.parseColor(config.primaryColor); } catch (RuntimeException ignored) { statusColor = 0xFF123C32; }
        } else {
            try { statusColor = Color.parseColor(config.primaryDarkColor); } catch (RuntimeException ignored) { statusColor = 0xFF0C2A23; }
        }
        int navColor;
        if (authVisible) {
            try { navColor = Color.parseColor(config.backgroundColor); } catch (RuntimeException ignored) { navColor = 0xFFF7F4ED; }
        } else if (loadingOverlay.getVisibility() == View.VISIBLE) {
            try { navColor = Color.parseColor(config.primaryDarkColor); } catch (RuntimeException ignored) { navColor = 0xFF0C2A23; }
        } else {
            navColor = Color.WHITE;
        }
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
        int flags = window.getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int darkColor;
            try { darkColor = Color.parseColor(config.primaryDarkColor); } catch (RuntimeException ignored) { darkColor = 0xFF0C2A23; }
            // Ikon navigasi gelap hanya bila bar navigasi tidak berwarna gelap tema.
            if (navColor != darkColor) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Saves the logged_in flag, then opens /app-masuk with the URL-encoded refresh token and
     * nextPath in the fragment, which the browser does not send to the server. If encoding fails,
     * homePath opens instead. MainActivityTask selector 1 is posted 12 s later.
     */
    public final void completeLogin(String refreshToken) {
        prefs.edit().putBoolean("logged_in", true).apply();
        loggedIn = true;
        try {
            String url = "https://portal.example/app-masuk#rt=" + URLEncoder.encode(refreshToken, "UTF-8") + "&next="
                    + URLEncoder.encode(nextPath, "UTF-8");
            webView.loadUrl(url);
        } catch (Exception ex) {
            webView.loadUrl("https://portal.example".concat(config.homePath));
        }
        mainHandler.postDelayed(new MainActivityTask(this, 1), 12000L);
    }

    /**
     * eventName is quoted as a JS string, but detailJson is pasted in as is and must be a valid JS
     * expression; "evviria-contacts" with {"denied":true} runs window.dispatchEvent(new
     * CustomEvent("evviria-contacts",{detail:{"denied":true}})).
     */
    public final void dispatchJsEvent(String eventName, String detailJson) {
        if (webView == null) return;
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:" + detailJson + "}))",
                null);
    }

    /**
     * Recolours the system bars only when the panel was actually visible.
     */
    public final void hideOfflineView() {
        if (offlineView.getVisibility() == View.VISIBLE) {
            offlineView.setVisibility(View.GONE);
            updateSystemBars();
        }
    }

    /**
     * Clears authVisible first so updateSystemBars already picks content colours while the view
     * fades. It then hides the keyboard, clears the spinner and input, and fades the view out over
     * 260 ms; MainActivityTask selector 3 runs at the end.
     */
    public final void hideAuthOverlay() {
        if (!authVisible) return;
        authVisible = false;
        View view = authView;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        authView.setLoading(false);
        authView.passwordInput.setText("");
        authView.animate().alpha(0f).setDuration(260).withEndAction(new MainActivityTask(this, 3)).start();
        updateSystemBars();
    }

    /**
     * The "hiding" tag stops a second fade from starting while one runs; MainActivityTask selector
     * 4 runs when the 320 ms fade ends.
     */
    public final void hideLoadingOverlay() {
        if (loadingOverlay.getVisibility() == View.VISIBLE && loadingOverlay.getTag() == null) {
            loadingOverlay.setTag("hiding");
            loadingOverlay.animate().alpha(0f).setDuration(320).withEndAction(new MainActivityTask(this, 4)).start();
        }
    }

    /**
     * Adds the in-app class to the root element and writes appCss into a single style element with
     * a fixed id, creating it if missing. Repeat calls replace the text instead of stacking
     * styles. JSONObject.quote makes the CSS a JS string literal, null becomes empty, and page
     * errors are caught in the script.
     */
    public final void injectAppCss() {
        String css = config.appCss;
        String script = "(function(){try{document.documentElement.classList.add('in-app');var s=document.getElementById('evviria-app-css');if(!s){s=document.createElement('style');s.id='evviria-app-css';(document.head||document.documentElement).appendChild(s);}s.textContent="
                + JSONObject.quote(css == null ? "" : css) + ";}catch(e){}})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Pending delayed tasks are dropped before the views go away. An active call is ended so audio
     * mode, the service and the wake lock are released. The static instance is cleared only if a
     * newer activity has not taken it.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (inCall) setCallState(false, null);
        if (instance.get() == this) {
            instance = new WeakReference<>(null);
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Priority: a busy login view ignores Back; the login view either returns to the page or
     * finishes; the offline panel finishes; web history goes back. Otherwise two presses within
     * 2000 ms exit, and the first press only shows a toast.
     */
    @Override
    public final void onBackPressed() {
        if (authVisible) {
            if (authView.loading) return;
            if (returnToLoginOnExit) {
                hideAuthOverlay();
                redirectFromLoginPage();
            } else {
                finish();
            }
            return;
        }
        if (offlineView.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < 2000) {
            finish();
        } else {
            lastBackPressTime = now;
            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip this.
     * The "notif_asked" flag is written before the request, so the system prompt is started at
     * most once even if the page calls again.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                && !prefs.getBoolean("notif_asked", false)) {
                prefs.edit().putBoolean("notif_asked", true).apply();
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 25);
            }
        }
    }

    public final boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first result decides granted. Code 20 reopens the chooser whatever the answer,
     * since the camera option needs the permission anyway. Codes 21 and 23 grant video or audio
     * capture to the stored web request or deny it. Code 22 grants location if any requested
     * permission was granted, and never retains the choice. Code 24 reads contacts on a new thread
     * or reports denial to the page.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 20) {
            openFileChooser();
        } else if (requestCode == 21 && pendingPermissionRequest != null) {
            PermissionRequest request = pendingPermissionRequest;
            pendingPermissionRequest = null;
            if (granted) {
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            } else {
                request.deny();
            }
        } else if (requestCode == 23 && pendingPermissionRequest != null) {
            PermissionRequest request = pendingPermissionRequest;
            pendingPermissionRequest = null;
            if (granted) {
                request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            } else {
                request.deny();
                Toast.makeText(this, "Izin mikrofon diperlukan untuk panggilan suara.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 22 && geoCallback != null) {
            boolean any = false;
            for (int r : grantResults) if (r == PackageManager.PERMISSION_GRANTED) any = true;
            geoCallback.invoke(geoOrigin, any, false);
            geoCallback = null;
            geoOrigin = null;
        } else if (requestCode == 24) {
            contactsPermissionPending = false;
            if (granted) {
                ContentResolver resolver = getContentResolver();
                new Thread(new UiRequest(this, resolver, 10)).start();
            } else {
                dispatchJsEvent("evviria-contacts", "{\"denied\":true}");
            }
        }
    }

    public final void openFileChooser() {
        final WebChromeClient.FileChooserParams params = fileChooserParams;
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        if (params != null && params.getAcceptTypes() != null) {
            for (String type : params.getAcceptTypes()) {
                if (type == null || type.trim().isEmpty()) continue;
                for (String part : type.split(",")) {
                    part = part.trim();
                    if (part.startsWith(".")) {
                        String mime = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(part.substring(1));
                        if (mime != null) mimeTypes.add(mime);
                    } else if (!part.isEmpty()) {
                        mimeTypes.add(part);
                    }
                }
            }
        }
        if (mimeTypes.size() == 1) {
            galleryIntent.setType(mimeTypes.get(0));
        } else {
            galleryIntent.setType("*/*");
            if (!mimeTypes.isEmpty()) {
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
        }
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        cameraUri = null;
        Intent cameraIntent = null;
        // The camera is offered only when the page accepts images, the device has a camera and
        // CAMERA is already granted.
        if (params != null && allowsCameraCapture(params)
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && hasPermission(Manifest.permission.CAMERA)) {
            File capture = CaptureProvider.getCaptureDir(this);
            File[] stale = capture.listFiles();
            if (stale != null) {
                // Hapus hasil foto yang lebih tua dari satu hari.
                long dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
                // Photos in the capture folder last modified more than 24 hours ago are deleted
                // before a new one is added.
                for (File f : stale) if (f.lastModified() < dayAgo) f.delete();
            }
            // The millisecond timestamp makes each capture name unique, so an old photo is never
            // overwritten.
            String captureName = "foto_" + System.currentTimeMillis() + ".jpg";
            cameraUri = Uri.parse("content://com.evviria.app.capture/" + captureName);
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Putting the Uri in ClipData lets the read and write grant flags reach the camera
            // app.
            cameraIntent.setClipData(ClipData.newRawUri("", cameraUri));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Intent chooser;
        // When the page asks for capture, the camera opens directly; otherwise the system chooser
        // opens with the camera as an extra option.
        if (cameraIntent != null && params.isCaptureEnabled()) {
            chooser = cameraIntent;
        } else {
            chooser = Intent.createChooser(galleryIntent, "Pilih foto atau file");
            if (cameraIntent != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
        }
        try {
            // If no activity can handle the intent, the callback gets null so the page's file
            // input is released.
            startActivityForResult(chooser, 10);
        } catch (ActivityNotFoundException ex) {
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = null;
            fileChooserParams = null;
        }
    }

    /**
     * Checks run in order: cancel gives null; ClipData items are used unless the first item is the
     * camera Uri; then the single data Uri; then the photo, only if its file is non-empty.
     * Callback and params are always cleared afterwards.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            Uri[] results = null;
            if (resultCode != RESULT_OK) {
                results = null;
            } else if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0
                    && (cameraUri == null || !cameraUri.equals(data.getClipData().getItemAt(0).getUri()))) {
                ClipData clipData = data.getClipData();
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) results[i] = clipData.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            } else if (cameraUri != null && new File(CaptureProvider.getCaptureDir(this),
                    cameraUri.getLastPathSegment()).length() > 0) {
                results = new Uri[] { cameraUri };
            }
            if (fileCallback != null) fileCallback.onReceiveValue(results);
            fileCallback = null;
            fileChooserParams = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Bersihkan notifikasi sebuah obrolan bila URL yang dibuka adalah /pesan?c=<id>.
    public final void cancelChatNotification(String urlPath) {
        // "/pesan?c=42" cancels the untagged notification whose id is "chat:42".hashCode() and
        // removes key 42 from notif_history; other paths, or a missing c, do nothing.
        Uri uri = Uri.parse("https://portal.example" + urlPath);
        String chatId = uri.getQueryParameter("c");
        if (!"/pesan".equals(uri.getPath()) || chatId == null) return;
        NotificationManagerCompat.from(this).cancel(null, "chat:".concat(chatId).hashCode());
        // Bersihkan juga riwayat notifikasi obrolan ini
        getSharedPreferences("notif_history", Context.MODE_PRIVATE).edit().remove(chatId).apply();
    }

    /**
     * Acts only when the current page path is exactly /login: it goes back in history, or loads
     * homePath if there is none.
     */
    public final void redirectFromLoginPage() {
        String current = webView.getUrl();
        if (current == null || Uri.parse(current).getPath() == null || !Uri.parse(current).getPath().equals("/login")) return;
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        webView.loadUrl("https://portal.example" + config.homePath);
    }

    /**
     * The BROWSABLE category limits the intent to apps that accept browser links; if none exists,
     * a toast is shown.
     */
    public final void openExternalLink(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan ini.", Toast.LENGTH_SHORT).show();
        }
    }

    // Pakai logo dari cache bila ada; jika belum, unduh di latar belakang.
    public final void loadLogo() {
        // Returns early when logoUrl is empty. The download writes to the same NetUtil.logoFile
        // path checked here, so later calls find the cached file; ResultCallback selector 2
        // receives the download result.
        if (config.logoUrl.isEmpty()) return;
        String logoUrl = config.logoUrl;
        File file;
        Bitmap bitmap;
        if (!logoUrl.isEmpty() && (file = NetUtil.logoFile(this, logoUrl)).exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } else {
            bitmap = null;
        }
        if (bitmap != null) {
            authView.logo.setImageBitmap(bitmap);
            logoView.setImageBitmap(bitmap);
            return;
        }
        String downloadUrl = config.logoUrl;
        ResultCallback callback = new ResultCallback(this, 2);
        File target = NetUtil.logoFile(this, downloadUrl);
        NetUtil.IO_EXECUTOR.execute(new ImageDownload(downloadUrl, target, callback, 3));
    }

    /**
     * Activating stops any ringing. Audio mode, earpiece routing, the volume stream and the wake
     * lock switch only on the first activation, while CallService is restarted with name and start
     * time on every call. On API 26 and above it starts as a foreground service, and start
     * failures are ignored. Deactivating does the reverse only while inCall is set.
     */
    public final void setCallState(boolean active, String name) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (active) {
            RingService.stopRingingFor(this, null);
            if (!inCall) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                acquireCallWakeLock();
            }
            inCall = true;
            Intent intent = new Intent(this, CallService.class).putExtra("name", name == null ? "" : name)
                    .putExtra("since", System.currentTimeMillis());
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                    return;
                }
                startService(intent);
            } catch (Exception ignored) {
            }
            return;
        }
        if (inCall) {
            inCall = false;
            stopService(new Intent(this, CallService.class));
            if (callWakeLock != null && callWakeLock.isHeld()) {
                callWakeLock.release();
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * nextPath is updated even when the view is already shown; a null path or one starting with
     * /login becomes homePath. A visible loading overlay is raised above the login view. The
     * header fades and rises, the card slides up from 420 dp after 90 ms, and the badge grows from
     * 82%.
     */
    public final void showAuthScreen(String path, boolean returnOnExit) {
        nextPath = path == null || path.startsWith("/login") ? config.homePath : path;
        if (authVisible) return;
        authVisible = true;
        returnToLoginOnExit = returnOnExit;
        authView.setLoading(false);
        authView.showError(null);
        authView.setAlpha(1f);
        authView.setVisibility(View.VISIBLE);
        authView.bringToFront();
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            loadingOverlay.bringToFront();
        }
        LoginView view = authView;
        View header = view.header;
        header.setAlpha(0f);
        header.setTranslationY(view.dp(18f));
        header.animate().alpha(1f).translationY(0f).setDuration(520).setInterpolator(new DecelerateInterpolator(2f))
                .start();
        View card = view.card;
        card.setTranslationY(view.dp(420f));
        card.animate().translationY(0f).setStartDelay(90).setDuration(620)
                .setInterpolator(new DecelerateInterpolator(2.4f)).start();
        View badge = view.badge;
        badge.setScaleX(0.82f);
        badge.setScaleY(0.82f);
        badge.animate().scaleX(1f).scaleY(1f).setDuration(620).setInterpolator(new DecelerateInterpolator(2f))
                .start();
        updateSystemBars();
    }

    /**
     * Can be called again after config changes to repaint the overlay gradient, from primaryColor
     * at the top to primaryDarkColor at the bottom, together with the title and the progress bar
     * colour.
     */
    public final void applyBranding() {
        View overlay = loadingOverlay;
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        int topColor;
        try { topColor = Color.parseColor(config.primaryColor); } catch (RuntimeException ignored) { topColor = 0xFF123C32; }
        int bottomColor;
        try { bottomColor = Color.parseColor(config.primaryDarkColor); } catch (RuntimeException ignored) { bottomColor = 0xFF0C2A23; }
        overlay.setBackground(new GradientDrawable(orientation, new int[] { topColor, bottomColor }));
        titleView.setText(config.brandName);
        View topBarView = topBar;
        int barColor;
        try { barColor = Color.parseColor(config.accentColor); } catch (RuntimeException ignored) { barColor = 0xFFD8B26C; }
        topBarView.setBackgroundColor(barColor);
    }

}
