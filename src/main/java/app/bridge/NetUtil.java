/*
 * Holds the background executor and main-thread handler that network jobs move between. It also
 * has blocking helpers that download images, read response bodies and post authenticated JSON. The
 * network helpers catch every exception and report failure as null or false instead of throwing.
 * The executor has one thread, so queued jobs run one at a time in the order they were submitted.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.evviria.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class NetUtil {

    /**
     * With a single worker, one slow request delays every job queued behind it.
     */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
     /**
      * Results are posted here so that UI work runs on the main thread.
      */
     public static final Handler MAIN_HANDLER = new Handler( Looper.getMainLooper());

    /**
     * Sent as the User-Agent by these helpers and by NetworkTask.
     */
    public static String USER_AGENT = "TokoriaApp";

    /** Mengunduh gambar ke memori; path relatif diberi host, hanya https yang diizinkan.
         Mengembalikan null bila gagal. Hanya untuk proses latar belakang. */
    public static  Bitmap fetchBitmap(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) {
            return null;
        }
        String url = rawUrl;
        // A single leading "/" is a host-relative path and gets the backend host prefixed. A
        // leading "//" is left unchanged and then fails the https check. For example, "/img/a.png"
        // is fetched, while "//x/a.png" returns null.
        if (url.startsWith("/") && !url.startsWith("//")) {
            url = "https://portal.example".concat(url);
        }
        if (!url.startsWith("https://")) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than exactly 200 returns null without reading the body.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = is.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            is.close();
            byte[] data = buffer.toByteArray();
            // decodeByteArray returns null for bytes it cannot decode, so a body that is not an
            // image also yields null.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads until the stream reports no more bytes, closes the stream, and decodes the buffered
     * bytes as UTF-8. If reading throws, the stream is left open.
     */
    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = is.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        is.close();
        return buffer.toString("UTF-8");
    }

    /** Mengirim JSON ke backend dengan header token dan kunci perangkat.
         Mengembalikan true bila respons 2xx. Hanya untuk proses latar belakang. */
    public static boolean postJson(Context context, String path, JSONObject body) {
        String token = context.getApplicationContext()
                .getSharedPreferences("evviria", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
        String deviceKey = context.getApplicationContext()
                .getSharedPreferences("evviria", Context.MODE_PRIVATE)
                .getString("device_key", "");
        // If either stored credential is missing or empty, the method returns false before any
        // connection is opened.
        if (token.isEmpty() || deviceKey.isEmpty()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://portal.example" + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Device-Token", token);
            conn.setRequestProperty("X-Device-Key", deviceKey);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                // A null body is sent as "{}", so the request always carries a JSON object.
                os.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Only the status code decides the result; the response body is never read.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static File logoFile(MainActivity activity, String absoluteUrl) {
        // The name comes from the URL's hashCode in hex, so the same URL always maps to the same
        // file. For example, a hash of 255 gives "logo_ff.img". Different URLs with equal hashes
        // share a file.
        return new File(activity.getFilesDir(), "logo_" + Integer.toHexString(absoluteUrl.hashCode()) + ".img");
    }

}
