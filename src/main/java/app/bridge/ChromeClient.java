/*
 * Handles browser-chrome events for the main WebView: it drives the top progress bar, runs file
 * pickers, and turns page requests for media and location into Android permission requests. When a
 * runtime permission is missing, the pending WebView callback is stored in activity fields
 * (fileCallback, geoCallback). The permission result under the given request code then completes
 * it.
 */
package app.bridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.actions.UiRequest;
import app.tasks.AnimationEndTask;

import com.evviria.app.MainActivity;

/** WebChromeClient untuk WebView utama. */
public final class ChromeClient extends WebChromeClient {
  public final MainActivity activity;
  public ChromeClient(MainActivity activity) { this.activity = activity; }

  @Override
  public void onProgressChanged(WebView view, int progress) {
      MainActivity a = activity;
      // At 100 the bar expands quickly to full width, and AnimationEndTask 3 runs once that
      // animation ends.
      if (progress >= 100) {
        a.topBar.animate().scaleX(1f).setDuration(120)
          .withEndAction(new AnimationEndTask(3, this))
          .start();
      } else {
        a.topBar.setAlpha(1f);
        // Width follows progress but never drops below 0.08; for example, 3% shows at 0.08 and 50%
        // gives 0.5.
        a.topBar.animate().scaleX(Math.max(0.08f, progress / 100f)).setDuration(180).start();
      }
  }

  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
      MainActivity a = activity;
      // Only one chooser callback is kept. A previous one still waiting is cancelled with null
      // before the new one replaces it.
      if (a.fileCallback != null) a.fileCallback.onReceiveValue(null);
      a.fileCallback = callback;
      a.fileChooserParams = params;
      if (MainActivity.allowsCameraCapture(params)
          && a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
          && !a.hasPermission(Manifest.permission.CAMERA)) {
        // Minta izin kamera dulu bila pemilih bisa memotret.
        a.requestPermissions(new String[]{ Manifest.permission.CAMERA }, 20);
      } else {
        a.openFileChooser();
      }
      // Returning true tells WebView the app owns the callback and will answer it later.
      return true;
  }

  /** Permintaan akses media dari halaman diteruskan ke thread UI. */
  @Override
  public void onPermissionRequest(PermissionRequest request) {
    activity.runOnUiThread(new UiRequest(this, request, 12));
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    Uri originUri = Uri.parse(origin);
    // Location is refused for any origin that is not an app host.
    if (!MainActivity.isNiaginHost(originUri)) {
      // The final false means WebView does not remember this answer, so the prompt comes back on
      // the next request.
      callback.invoke(origin, false, false);
      return;
    }
    MainActivity a = activity;
    if (a.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        || a.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      callback.invoke(origin, true, false);
      return;
    }
    // Simpan callback sampai hasil permintaan izin lokasi datang.
    a.geoOrigin = origin;
    a.geoCallback = callback;
    a.requestPermissions(new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }, 22);
  }
}
