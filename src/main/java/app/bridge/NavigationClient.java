/*
 * Decides where each main-frame navigation of the WebView goes and keeps activity state in step
 * with page loads. App-host links stay in the WebView, but the host's /login path is replaced by
 * the native sign-in screen. intent: links are launched as browsable intents, and other hosts or
 * schemes go to openExternalLink. The load callbacks track the current path, inject the app's CSS,
 * hide the loading overlay, and show the offline view on main-frame errors.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evviria.app.MainActivity;

/** Aturan navigasi utama untuk WebView. */
public final class NavigationClient extends WebViewClient {
  public final MainActivity activity;
  public NavigationClient(MainActivity activity) { this.activity = activity; }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
      activity.hideOfflineView();
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe loads such as iframes are never intercepted.
      if (!request.isForMainFrame()) return false;
      Uri uri = request.getUrl();
      MainActivity a = activity;

      // A missing scheme becomes "", so none of the checks below match and the link ends in the
      // external-link fallback.
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
      if (scheme.equals("http") || scheme.equals("https")) {
        if (MainActivity.isNiaginHost(uri)) {
          if ("/login".equals(uri.getPath())) {
            a.showAuthScreen(a.currentPath, true);
            return true;
          }
          return false;
        }
        String host = uri.getHost() != null ? uri.getHost() : "";
        // Login Google dialihkan ke halaman login Google milik situs.
        if (host.equals("accounts.google.com")) {
          a.openExternalLink(Uri.parse("https://portal.example/aplikasi/google"));
          return true;
        }
        // Hosts ending in challenges.cloudflare.com load inside the WebView instead of being sent
        // out.
        if (host.endsWith("challenges.cloudflare.com")) return false;
        a.openExternalLink(uri);
        return true;
      }

      if (scheme.equals("intent")) {
        try {
          // parseUri throws on malformed text. The outer catch swallows that and the method still
          // returns true, so the link is consumed.
          Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
          i.addCategory(Intent.CATEGORY_BROWSABLE);
          // Adding BROWSABLE and clearing component and selector limit the launch to activities
          // that accept browser links, not a component the page names.
          i.setComponent(null);
          i.setSelector(null);
          try {
            a.startActivity(i);
          } catch (ActivityNotFoundException e) {
            // If no app handles the intent, its browser_fallback_url extra is opened externally;
            // without that extra nothing happens.
            String fb = i.getStringExtra("browser_fallback_url");
            if (fb != null) a.openExternalLink(Uri.parse(fb));
          }
        } catch (Exception ignored) {}
        return true;
      }

      // These schemes load in place inside the WebView.
      if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob") || scheme.equals("javascript"))
        return false;

      a.openExternalLink(uri);
      return true;
  }

  @Override
  public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      // Lacak path situs terakhir; /login dialihkan ke layar masuk.
      Uri uri = Uri.parse(url);
      if (!MainActivity.isNiaginHost(uri)) return;
      MainActivity a = activity;
      String path = uri.getPath() == null ? "/" : uri.getPath();
      if ("/login".equals(path)) {
        a.showAuthScreen(a.currentPath, true);
        // Login Google yang gagal kembali ke sini dengan error=google.
        if ("google".equals(uri.getQueryParameter("error")))
          a.authView.showError("Masuk dengan Google gagal, coba lagi.");
        return;
      }
      // Paths containing /app-masuk are not recorded, so currentPath keeps the last regular page.
      if (url != null && url.contains("/app-masuk")) return;
      String q = uri.getEncodedQuery();
      // The query stays encoded; for example, path /iklan with query a=1 stores "/iklan?a=1".
      a.currentPath = q == null ? path : path + "?" + q;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
      MainActivity a = activity;
      a.injectAppCss();
      // Cookies are flushed to storage after every finished page, so the session persists even if
      // the process is killed.
      CookieManager.getInstance().flush();
      Uri u = Uri.parse(url);
      if (!MainActivity.isNiaginHost(u)) return;
      if (url != null && url.contains("/app-masuk")) return;
      // The flag is reset before the history is cleared, so a later page load does not repeat this
      // step.
      if (a.loggedIn) {
        // Sekali saja: bersihkan riwayat lalu tutup layar masuk.
        a.loggedIn = false;
        a.webView.clearHistory();
        a.hideAuthOverlay();
      }
      a.hideLoadingOverlay();
  }

  @Override
  public void onPageCommitVisible(WebView view, String url) {
      // Dipanggil saat halaman mulai tampil, sebelum onPageFinished.
      activity.injectAppCss();
      if (url != null && url.contains("/app-masuk")) return;
      activity.hideLoadingOverlay();
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (!request.isForMainFrame()) return;
      MainActivity a = activity;
      a.hideLoadingOverlay();
      a.offlineView.setVisibility(View.VISIBLE);
      a.offlineView.bringToFront();
      // A visible sign-in overlay is raised again so the offline view does not cover it.
      if (a.authVisible) a.authView.bringToFront();
      a.updateSystemBars();
  }
}
