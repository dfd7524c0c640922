/*
 * Drives MainActivity under Robolectric through the JsBridge the page sees, with TestSupport's
 * portal serving empty settings. Each test starts from a freshly built activity. Results are read
 * from shared preferences under evviria, from the WebView shadow's last evaluated script or loaded
 * URL, and from the activity's shadow for requested permissions, started activities and started
 * services. The contacts tests follow a request from the explanation dialog through
 * DialogButtonListener and the permission result to the hashed JSON event. The capture test reads
 * files through CaptureProvider's content URIs.
 */
package com.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;

import app.actions.UiRequest;
import app.bridge.JsBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's JS bridge, contacts matching and the capture provider. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAndContactsTest {
    private Application app;
    private MainActivity activity;
    /**
     * Taken from the WebView's JavaScript interface registered as EvviriaApp, so each call goes
     * through the same object the page calls.
     */
    private JsBridge bridge;

    /** The phone's contacts: three numbers, two of them the same person's. */
    public static final class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Rows one and two both normalise to 628123456789, and the LinkedHashSet in
            // readContactHashes keeps that hash once; normalizePhone returns null for 0812, so one
            // hash reaches the page.
            cursor.addRow(new Object[] {"0812-3456-789"});
            cursor.addRow(new Object[] {"+62 812 3456 789"});
            cursor.addRow(new Object[] {"0812"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Empty settings from the test portal, set before the activity is built so its startup
        // settings request receives them.
        TestSupport.portal().settingsJson = "{}";
        // A static flag keeps its value between tests, so it is reset before every build.
        MainActivity.inForeground = false;
        // notif_asked is stored true before startup; notificationPermissionIsAskedOnce clears it
        // to see the request being made.
        app.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putBoolean("notif_asked", true).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup work is drained before the bridge is read and any test acts.
        TestSupport.drain();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("EvviriaApp");
    }

    private String lastScript() {
        // The tests compare whole scripts, so this returns the last one the WebView evaluated,
        // such as the event dispatchJsEvent builds.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeAnswersVersionTokenAndKeepsTheDeviceKey() {
        // The test build reports version name 1.0.0 and code 1.
        assertEquals("1.0.0 (1)", bridge.appVersion());
        assertEquals(1, bridge.appVersionCode());
        app.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putString("fcm_token", "tok-1").apply();
        assertEquals("tok-1", bridge.getFcmToken());

        // A short key is not stored, so device_key keeps its empty default; the 21-character key
        // is stored as given.
        bridge.setDeviceKey("short");
        assertEquals("", app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("device_key", ""));
        bridge.setDeviceKey("device-key-0123456789");
        assertEquals("device-key-0123456789", app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("device_key", ""));
    }

    @Test
    public void pageLoginStateCountsOnlyOnThePortal() {
        // On a host other than the portal, onLoggedIn changes nothing: logged_in stays false and
        // the login screen stays up.
        activity.webView.loadUrl("https://other.example/");
        bridge.onLoggedIn();
        assertFalse(app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getBoolean("logged_in", false));
        assertTrue(activity.authVisible);

        activity.webView.loadUrl("https://portal.example/beranda");
        bridge.onLoggedIn();
        assertTrue(app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getBoolean("logged_in", false));
        assertFalse(activity.authVisible);

        bridge.onLoggedOut();
        // The default here is true, so the assertion passes only when logged_in is written back as
        // false.
        assertFalse(app.getSharedPreferences("evviria", Context.MODE_PRIVATE).getBoolean("logged_in", true));
        assertTrue(activity.authVisible);
        assertTrue(activity.returnToLoginOnExit);
        // After logout, the next login returns to the configured home path.
        assertEquals(activity.config.homePath, activity.nextPath);
    }

    @Test
    public void bridgeOpensLoginScreensAndStopsRinging() {
        activity.hideAuthOverlay();
        // openLogin shows the login screen and keeps the path to open after login.
        bridge.openLogin("/iklan/9");
        assertTrue(activity.authVisible);
        assertEquals("/iklan/9", activity.nextPath);

        bridge.openGoogleLogin();
        // Google login opens as an outside activity at the portal's /aplikasi/google page.
        assertEquals("https://portal.example/aplikasi/google", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.callUiShown();
        // callUiShown stops ringing by starting the service with the RING_STOP action.
        assertEquals("com.evviria.app.RING_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        app.getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putBoolean("notif_asked", false).apply();
        bridge.requestNotificationPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(25, asked.requestCode);
        // The first call asked under request code 25; the second asks nothing, so the shadow's
        // last request is still the same object.
        bridge.requestNotificationPermission();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void contactsAreExplainedAskedForNormalisedAndHashed() throws Exception {
        // Registers the three-row provider under the contacts authority, so the query in
        // readContactHashes reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The first step is an explanation dialog, not the system prompt.
        bridge.requestContacts();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Izinkan akses kontak?", shadowOf(explain).getTitle().toString());
        // The positive button runs DialogButtonListener mode 1, which marks the request pending
        // and asks for READ_CONTACTS under code 24.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.drain();
        assertEquals(24, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The shadow grants the permission before the result is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(24, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Contacts are read and hashed before the event is posted to the UI thread, so the test
        // waits for the script to appear.
        TestSupport.await(() -> lastScript().contains("evviria-contacts"));
        // Expected detail: a single hash, of 628123456789, from the three rows.
        assertEquals("window.dispatchEvent(new CustomEvent(\"evviria-contacts\",{detail:{\"hashes\":[\""
                + UiRequest.sha256("628123456789") + "\"]}}))", lastScript());
    }

    @Test
    public void refusedOrCancelledContactsTellThePageDenied() throws Exception {
        String denied = "window.dispatchEvent(new CustomEvent(\"evviria-contacts\",{detail:{\"denied\":true}}))";
        bridge.requestContacts();
        // The negative button runs DialogButtonListener's default mode, which dispatches the
        // denied event.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.drain();
        assertEquals(denied, lastScript());

        // A neutral script replaces the last one, so the next assertion sees only the new outcome.
        activity.webView.evaluateJavascript("0", null);
        bridge.requestContacts();
        // Cancelling the dialog also reports denied.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestSupport.drain();
        assertEquals(denied, lastScript());

        activity.webView.evaluateJavascript("0", null);
        // A denied system result reports denied at once, with no draining.
        activity.onRequestPermissionsResult(24, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(denied, lastScript());
    }

    @Test
    public void phoneNumbersAreNormalisedToInternationalDigits() {
        // The digits 08123456789 have their leading 0 replaced by 62, giving 628123456789.
        assertEquals("628123456789", MainActivity.normalizePhone("0812-3456-789"));
        // With no prefix, 62 is put in front of the digits.
        assertEquals("628123456789", MainActivity.normalizePhone("812 3456 789"));
        // The plus sign and separators are dropped, giving thirteen digits starting with 62.
        assertEquals("6281234567890", MainActivity.normalizePhone("+62 812-3456-7890"));
        // Numbers with too few or too many digits give null, as does null itself.
        assertNull(MainActivity.normalizePhone("0812"));
        assertNull(MainActivity.normalizePhone("12345678901234567"));
        assertNull(MainActivity.normalizePhone(null));
    }

    @Test
    public void captureProviderServesNamedCapturesAndRefusesUnsafeNames() throws Exception {
        Robolectric.setupContentProvider(CaptureProvider.class, "com.evviria.app.capture");
        // Writes a three-byte file into the capture directory, to be served by its name.
        Files.write(new File(CaptureProvider.getCaptureDir(app), "foto_1.jpg").toPath(), new byte[] {7, 8, 9});
        Uri photo = Uri.parse("content://com.evviria.app.capture/foto_1.jpg");
        try (Cursor cursor = app.getContentResolver().query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("foto_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size matches the three bytes written.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(photo, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(7, in.read());
        }

        // The name decodes to ../shared_prefs/evviria.xml, a path outside the capture directory;
        // query returns null and opening throws FileNotFoundException.
        Uri unsafe = Uri.parse("content://com.evviria.app.capture/..%2Fshared_prefs%2Fevviria.xml");
        assertNull(app.getContentResolver().query(unsafe, null, null, null, null));
        try {
            app.getContentResolver().openFileDescriptor(unsafe, "r");
            // Reached only if the open succeeded.
            throw new AssertionError("unsafe name served");
        } catch (FileNotFoundException expected) {
        }
    }
}
