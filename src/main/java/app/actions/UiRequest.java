/*
 * One Runnable for four jobs, chosen by mode; owner and arg take the types that mode casts to.
 * Mode 7 reports to the backend that a call is ringing here (owner a Context, arg the path). Mode
 * 10 reads the phone's contacts (owner MainActivity, arg its ContentResolver), normalises and
 * hashes each number on the phone and sends the hashes to the page. Mode 11 opens the login screen
 * at a path (owner JsBridge, arg the path). Mode 12 answers a page's camera or microphone request
 * (owner ChromeClient, arg the PermissionRequest), asking for the runtime permission first.
 */
package app.actions;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.webkit.PermissionRequest;

import app.bridge.ChromeClient;
import app.bridge.JsBridge;
import app.bridge.JsBridgeTask;
import app.bridge.NetUtil;

import com.evviria.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiRequest implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int mode;

    public UiRequest(Object owner, Object arg, int mode) {
        this.owner = owner;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 7:
                NetUtil.postJson((Context) owner, (String) arg, null);
                return;
            case 10:
                MainActivity activity = (MainActivity) owner;
                activity.runOnUiThread(new JsBridgeTask(activity, readContactHashes((ContentResolver) arg), 0));
                return;
            case 11:
                ((JsBridge) owner).activity.showAuthScreen((String) arg, true);
                return;
            default:
                MainActivity a = ((ChromeClient) owner).activity;
                PermissionRequest request = (PermissionRequest) arg;
                // Only the app's own site may use the camera or microphone.
                if (!MainActivity.isNiaginHost(request.getOrigin())) {
                    request.deny();
                    return;
                }
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        answer(a, request, resource, Manifest.permission.CAMERA, 21);
                        return;
                    }
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        answer(a, request, resource, Manifest.permission.RECORD_AUDIO, 23);
                        return;
                    }
                }
                request.deny();
                return;
        }
    }

    /**
     * Grants at once when the runtime permission is held; otherwise the request waits in the
     * activity until onRequestPermissionsResult answers it under requestCode.
     */
    public static void answer(MainActivity a, PermissionRequest request, String resource, String permission, int requestCode) {
        if (a.hasPermission(permission)) {
            request.grant(new String[] { resource });
            return;
        }
        a.pendingPermissionRequest = request;
        a.requestPermissions(new String[] { permission }, requestCode);
    }

    /**
     * {"hashes":[...]}: the SHA-256 hex of every distinct number that normalizePhone accepts; names
     * and raw numbers never leave the phone.
     */
    public static String readContactHashes(ContentResolver resolver) {
        Set<String> hashes = new LinkedHashSet<>();
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String phone = MainActivity.normalizePhone(cursor.getString(0));
                if (phone != null) hashes.add(sha256(phone));
            }
        }
        try {
            return new JSONObject().put("hashes", new JSONArray(hashes)).toString();
        } catch (Exception e) {
            return "{\"hashes\":[]}";
        }
    }

    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
