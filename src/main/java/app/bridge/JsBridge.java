/*
 * Exposes methods to page JavaScript through a WebView JavaScript interface. Those calls arrive
 * off the UI thread, so every method that touches views or the activity hands a task to
 * runOnUiThread instead of acting directly. The getters answer synchronously with the version
 * text, the version code and the stored push token. setDeviceKey writes into the same "evviria"
 * preferences file that getFcmToken reads.
 */
package app.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.actions.UiRequest;
import app.tasks.InCallTask;

import com.evviria.app.MainActivity;

/** Jembatan dari halaman web ke aplikasi. */
public final class JsBridge {
  public final MainActivity activity;
  public JsBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public String appVersion() {
    // Builds the version name followed by the code in parentheses; for example, name 1.4 and code
    // 12 give "1.4 (12)".
    MainActivity a = activity; return a.versionName + " (" + a.versionCode + ")";
  }
  @JavascriptInterface public int appVersionCode() { return activity.versionCode; }

  @JavascriptInterface
  public void setInCall(boolean inCall, String callId) {
    // Passes id 1, this bridge, the call id and the flag to InCallTask, which decides what they
    // do.
    activity.runOnUiThread(new InCallTask(1, this, callId, inCall));
  }

  /** Situs memanggil ini setelah UI panggilan terbuka; dering dihentikan. */
  @JavascriptInterface
  public void callUiShown() {
    activity.runOnUiThread(new BridgeTask(this, 0));
  }

  /**
   * Pilih speaker/earpiece. Saat speaker aktif wake lock panggilan dilepas;
   * kembali ke earpiece selama panggilan mengambilnya lagi.
   */
  @JavascriptInterface
  public void setSpeaker(boolean on) {
    activity.runOnUiThread(new SpeakerTask(this, on));
  }

  /** Meneruskan permintaan membuka layar masuk ke thread UI. */
  @JavascriptInterface
  public void openLogin(String path) {
    activity.runOnUiThread(new UiRequest(this, path, 11));
  }

  /** Memulai login Google di thread UI. */
  @JavascriptInterface
  public void openGoogleLogin() {
    MainActivity a = activity;
    // Google login and contacts skip BridgeTask and go to MainActivityTask with ids 6 and 5.
    a.runOnUiThread(new MainActivityTask(a, 6));
  }

  /** Halaman melapor berhasil masuk. */
  @JavascriptInterface
  public void onLoggedIn() {
    activity.runOnUiThread(new BridgeTask(this, 2));
  }

  /** Halaman melapor keluar → tampilkan layar masuk lagi. */
  @JavascriptInterface
  public void onLoggedOut() {
    activity.runOnUiThread(new BridgeTask(this, 3));
  }

  /** Halaman minta izin notifikasi sistem. */
  @JavascriptInterface
  public void requestNotificationPermission() {
    activity.runOnUiThread(new BridgeTask(this, 1));
  }

  /** Halaman minta akses kontak. */
  @JavascriptInterface
  public void requestContacts() {
    MainActivity a = activity;
    a.runOnUiThread(new MainActivityTask(a, 5));
  }

  /** Token FCM yang tersimpan; kosong kalau belum ada. */
  @JavascriptInterface
  public String getFcmToken() {
    // A missing token yields the empty string, never null.
    return activity.getApplicationContext().getSharedPreferences("evviria", Context.MODE_PRIVATE)
      .getString("fcm_token", "");
  }

  /** Situs melapor kunci perangkat; disimpan untuk dipakai sisi native. */
  @JavascriptInterface
  public void setDeviceKey(String key) {
    // Panjang di luar 16–200 karakter diabaikan.
    if (key != null && key.length() >= 16 && key.length() <= 200) {
      activity.getApplicationContext()
        .getSharedPreferences("evviria", Context.MODE_PRIVATE)
        .edit().putString("device_key", key).apply();
    }
  }

}
