/*
 * Runs one of four short UI-thread actions that JsBridge queues by taskId: stop ringing, ask for
 * notification permission, record a login, or record a logout. The login and logout branches
 * change the stored "logged_in" flag only while the WebView shows an app host, so a page on any
 * other host changes nothing.
 */
package app.bridge;

import android.net.Uri;

import com.evviria.app.MainActivity;
import com.evviria.app.RingService;

/** Tugas pendek dari JsBridge yang dijalankan di thread UI, dipilih lewat taskId. */
public final class BridgeTask implements Runnable {
  public final int taskId;
  public final JsBridge bridge;

  public BridgeTask(JsBridge bridge, int taskId) { this.bridge = bridge; this.taskId = taskId; }

  @Override
  public void run() {
    final JsBridge b = bridge;
    switch (taskId) {

      case 0:
        RingService.stopRingingFor(b.activity, null);
        break;


      case 1:
        b.activity.requestNotificationPermission();
        break;

      case 2:
        // Situs melapor berhasil login → tandai, tutup layar masuk kalau terbuka.
        {
          final MainActivity a = b.activity;
          // String.valueOf turns a null URL into the text "null", so Uri.parse never receives
          // null.
          if (MainActivity.isNiaginHost(Uri.parse(String.valueOf(a.webView.getUrl())))) {
            a.prefs.edit().putBoolean("logged_in", true).apply();
            if (a.authVisible && !a.loggedIn) a.hideAuthOverlay();
          }
        }
        break;
      // Any taskId other than 0, 1 or 2 reaches this branch and is handled as a logout.
      default: // case 3: situs melapor logout → layar masuk lagi.
        {
          final MainActivity a = b.activity;
          if (MainActivity.isNiaginHost(Uri.parse(String.valueOf(a.webView.getUrl())))) {
            a.prefs.edit().putBoolean("logged_in", false).apply();
            a.showAuthScreen(a.config.homePath, true);
          }
        }
        break;
    }
  }

}
