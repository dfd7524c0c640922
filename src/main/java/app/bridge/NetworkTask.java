/*
 * One Runnable serves two background jobs, chosen by kind, and the meaning of its fields depends
 * on that job. Kind 0 makes a JSON request and posts the parsed body or a user-facing error, as a
 * ResultTask for a ResultCallback, to the main thread. Other kinds send a chat reply: url holds
 * the conversation id, method the text, body a Context and target the PendingResult. The result
 * then goes to a ReplyTask on the main thread. Field types must match kind, or the casts fail.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;

import dispatch.ResultTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Menjalankan permintaan ke backend di latar belakang: panggilan API (kind 0) atau kirim balasan chat (lainnya). */
public final class NetworkTask implements Runnable
{
    public final String     url;
    public final String method;
    public final Object     body;
    public final Object target;
    public final int kind;

    public NetworkTask( String url, String method, Object body, Object target, int kind ) {
        this.kind = kind;
        this.url = url;
        this.method = method;
        this.body = body;
        this.target = target;
    }

    @Override
    public final void run() {
        switch ( kind) {
            case 0:
                JSONObject resp = null;
                String errorMessage = null;
                HttpURLConnection conn = null;
                try {
                    // url is a path appended to the fixed backend host, so it must start with "/".
                    conn = (HttpURLConnection) new URL("https://portal.example".concat(this.url)).openConnection();
                    conn.setRequestMethod(this.method);
                    conn.setConnectTimeout( 12000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", NetUtil.USER_AGENT);
                    // A non-null body turns on output and is sent as UTF-8 JSON. A null body sends
                    // no payload.
                    JSONObject body = (JSONObject) this.body;
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = conn.getResponseCode();
                    // For status 400 and above the error stream is used, and it may be null. An
                    // absent or empty body parses as an empty object, so the error lookup below
                    // still works.
                    InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String raw = (is == null) ? "" : NetUtil.readStream(is);
                    JSONObject parsed = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                    if (code >= 200 && code < 300) {
                        resp = parsed;
                    } else {
                        JSONObject errObj = parsed.optJSONObject("error");
                        // The server's non-empty error.message is used first, then a rate-limit
                        // text for 429, then a generic text. For example, status 503 gives
                        // "Terjadi kesalahan (503). Coba lagi.".
                        errorMessage = (errObj != null && errObj.optString("message").length() > 0) ? errObj.optString("message")
                                : (code == 429) ? "Terlalu banyak percobaan. Coba lagi sebentar lagi."
                                : "Terjadi kesalahan (" + code + "). Coba lagi.";
                    }
                } catch (IOException e) {
                    // Network and timeout failures get the no-connection text. Other exceptions,
                    // such as unparsable JSON, get the unrecognised-response text.
                    errorMessage = "Tidak ada koneksi internet. Periksa jaringan Anda lalu coba lagi.";
                } catch (Exception e) {
                    errorMessage = "Respons server tidak dikenali. Coba lagi.";
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Exactly one of resp or errorMessage is non-null by this point, and the
                // connection is already closed.
                ResultCallback cb = (ResultCallback) this.target;
                NetUtil.MAIN_HANDLER.post(new ResultTask(cb, resp, errorMessage, 2));
                break;

            default:
                String cid = this.url;
                String replyText = this.method;
                Context context = (Context) this.body;
                boolean sent = false;
                try {
                    JSONObject payload = new JSONObject()
                            .put("conversationId", cid)
                            .put("text", replyText);
                    // Any exception leaves sent false. postJson also returns false when no token
                    // or device key is stored.
                    sent = NetUtil.postJson(context, "/api/v1/app/reply", payload);
                } catch (Exception e) {
                }
                // ReplyTask must run on the main looper because it shows toasts and notifications;
                // it also finishes the pending result.
                NetUtil.MAIN_HANDLER.post(new ReplyTask(sent, context, cid, replyText, (BroadcastReceiver.PendingResult) this.target));
                break;
        }
    }
}
